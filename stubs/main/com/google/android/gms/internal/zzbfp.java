// Stand-in for Google Play services' parcel writer com.google.android.gms.internal.zzbfp.
package com.google.android.gms.internal;

import android.os.Parcel;

/**
 * Writes a value as a header (HEADER, then the byte length of the fields) followed by its fields,
 * each as its int id and then its value. A reader checks the header and reads fields by id until
 * the length is used up.
 */
public final class zzbfp {
    public static final int HEADER = 0x4F45;

    private zzbfp() {
    }

    /**
     * Starts a value: writes the header and a length slot, and returns the slot's position for
     * zzai.
     */
    public static int zze(Parcel dest) {
        dest.writeInt(HEADER);
        int position = dest.dataPosition();
        dest.writeInt(0);
        return position;
    }

    /**
     * Ends the value started at position by filling in its length.
     */
    public static void zzai(Parcel dest, int position) {
        int end = dest.dataPosition();
        dest.setDataPosition(position);
        dest.writeInt(end - position - 4);
        dest.setDataPosition(end);
    }

    /**
     * A null string is left out unless writeNull is set.
     */
    public static void zza(Parcel dest, int id, String value, boolean writeNull) {
        if (value == null && !writeNull) {
            return;
        }
        dest.writeInt(id);
        dest.writeString(value);
    }

    public static void zzc(Parcel dest, int id, int value) {
        dest.writeInt(id);
        dest.writeInt(value);
    }
}

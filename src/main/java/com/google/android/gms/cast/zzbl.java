package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.VisibleForTesting;

import com.google.android.gms.internal.zzbcm;
import com.google.android.gms.internal.zzbfm;
import com.google.android.gms.internal.zzbfp;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable value holding a URL, protocol type, initial time and HLS segment format. Equality,
 * hashing, JSON and parcel output all use the same four fields.
 */
public final class zzbl extends zzbfm {

    private final String zzah;
    private final int zzetf;
    private final int zzetg;
    private final String zzeth;

    public zzbl(String url, int protocolType, int initialTime, String hlsSegmentFormat) {
        this.zzah = url;
        this.zzetf = protocolType;
        this.zzetg = initialTime;
        this.zzeth = hlsSegmentFormat;
    }

    /**
     * Compares if this stream's property values are equal to the argument
     * stream's.
     *
     * @param stream1 the stream to compare with
     * @return true if the compared streams have the same property values
     */
    @Override
    public final boolean equals(Object stream1) {
        boolean isEqual = true;
        if (this == stream1) {
            return true;
        }
        if (!(stream1 instanceof zzbl)) {
            return false;
        }
        zzbl stream2 = (zzbl) stream1;
        // All four fields must match. This keeps equals consistent with hashCode, which hashes the
        // same fields.
        if (!(zzbcm.zza(this.zzah, stream2.zzah)
                && zzbcm.zza(this.zzetf, stream2.zzetf)
                && zzbcm.zza(this.zzetg, stream2.zzetg)
                && zzbcm.zza(stream2.zzeth, this.zzeth))) {
            isEqual = false;
        }
        return isEqual;
    }

    /**
     * Calculates the hash code for this stream's property values.
     *
     * @return the hash code
     */
    @VisibleForTesting
    @Override
    public final int hashCode() {
        // The two ints are boxed so Arrays.hashCode combines all four fields in order. Streams
        // that are equal get the same hash.
        return Arrays.hashCode(new Object[]{
                this.zzah, Integer.valueOf(this.zzetf), Integer.valueOf(this.zzetg),
                this.zzeth
        });
    }

    /**
     * @return A JSON representation of this instance's fields.
     * @throws JSONException
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the name, so a null url or format leaves its
        // key out of the output.
        json.put("url", this.zzah);
        json.put("protocolType", this.zzetf);
        json.put("initialTime", this.zzetg);
        json.put("hlsSegmentFormat", this.zzeth);
        return json;
    }

    /**
     * Flattens this stream into a {@link Parcel}.
     *
     * @param dest A {@link Parcel} to write into.
     * @param flags Flags that further specify this operation.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Each field is written under a fixed id from 2 to 5. The position taken here is handed
        // back after the last field.
        int position = zzbfp.zze(dest);
        zzbfp.zza(dest, 2, this.zzah, false);
        zzbfp.zzc(dest, 3, this.zzetf);
        zzbfp.zzc(dest, 4, this.zzetg);
        zzbfp.zza(dest, 5, this.zzeth, false);
        zzbfp.zzai(dest, position);
    }

    public static final Parcelable.Creator<zzbl> CREATOR = new zzbm();
}

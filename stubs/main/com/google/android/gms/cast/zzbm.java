// Stand-in for Google Play services' com.google.android.gms.cast.zzbm, the Parcelable.Creator of
// zzbl: reads back what zzbl.writeToParcel wrote through zzbfp.
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.zzbfp;

public final class zzbm implements Parcelable.Creator<zzbl> {

    @Override
    public zzbl createFromParcel(Parcel in) {
        if (in.readInt() != zzbfp.HEADER) {
            throw new IllegalArgumentException("Parcel does not hold a zzbl");
        }
        int end = in.readInt() + in.dataPosition();
        String url = null;
        int protocolType = 0;
        int initialTime = 0;
        String hlsSegmentFormat = null;
        while (in.dataPosition() < end) {
            int id = in.readInt();
            switch (id) {
                case 2:
                    url = in.readString();
                    break;
                case 3:
                    protocolType = in.readInt();
                    break;
                case 4:
                    initialTime = in.readInt();
                    break;
                case 5:
                    hlsSegmentFormat = in.readString();
                    break;
                default:
                    // An unknown field id throws here. The creators in Play services skip fields
                    // they do not know and read on.
                    throw new IllegalArgumentException("Unknown zzbl field " + id);
            }
        }
        return new zzbl(url, protocolType, initialTime, hlsSegmentFormat);
    }

    @Override
    public zzbl[] newArray(int size) {
        return new zzbl[size];
    }
}

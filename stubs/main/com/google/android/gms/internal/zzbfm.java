// Stand-in for Google Play services' com.google.android.gms.internal.zzbfm, the base class of its
// parcelable values (written field by field with zzbfp).
package com.google.android.gms.internal;

import android.os.Parcelable;

public abstract class zzbfm implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}

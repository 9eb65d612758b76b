// Stand-in for Google Play services' telemetry record, under the shrunk name the SDK uses: an API
// version and the logged text, written to a parcel in that order.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class g_2 implements Parcelable {

    public final int a;

    public final String b;

    public g_2(int apiVersion, String text) {
        this.a = apiVersion;
        this.b = text;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(a);
        parcel.writeString(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

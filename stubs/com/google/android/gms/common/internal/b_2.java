// Stand-in for Google Play services' client settings, under the shrunk name the SDK uses: the
// package whose services a connection binds.
package com.google.android.gms.common.internal;

public final class b_2 {

    public final String servicePackage;

    public b_2(String servicePackage) {
        this.servicePackage = servicePackage;
    }
}

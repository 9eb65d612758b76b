/*
 * Holds the SDK settings read from the manifest meta-data of the component named by the Context's
 * own class, with every field fixed at construction. fromContext looks up that entry and passes
 * its Bundle to the constructor, and the getters return the stored values.
 */
package com.teltatix.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

class SdkConfig {
    private final String host;
    private final String apiKey;
    private final String redirectUrl;
    private final String redirectActivity;
    private final int locationPermissionRequestCode;
    private final String encryptionPublicKey;

    public SdkConfig(Bundle metaData) {
        this.host = metaData.getString("com.teltatix.sdk.HOST");
        this.apiKey = metaData.getString("com.teltatix.sdk.API_KEY");
        this.redirectUrl = metaData.getString("com.teltatix.sdk.REDIRECT_URL");
        this.redirectActivity = metaData.getString("com.teltatix.sdk.REDIRECT_ACTIVITY");
        // Missing string keys leave their fields null; only the request code has a default, 1.
        this.locationPermissionRequestCode = metaData.getInt("com.teltatix.sdk.LOCATION_PERMISSION_REQUEST_CODE", 1);
        this.encryptionPublicKey = metaData.getString("com.teltatix.sdk.ENCRYPTION_PUBLIC_KEY");
    }

    /**
     * The lookup uses context.getClass() as the component, so meta-data is found only when the
     * Context is itself a declared activity. On NameNotFoundException or missing meta-data an
     * empty Bundle is used, giving null strings and request code 1.
     */
    public static SdkConfig fromContext(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager().getActivityInfo(
                new ComponentName(context, context.getClass()), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (metaData == null) {
            metaData = new Bundle();
        }

        return new SdkConfig(metaData);
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getEncryptionPublicKey() {
        return this.encryptionPublicKey;
    }

    public String getHost() {
        return this.host;
    }

    public int getLocationPermissionRequestCode() {
        return this.locationPermissionRequestCode;
    }

    public String getRedirectActivity() {
        return this.redirectActivity;
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }
}

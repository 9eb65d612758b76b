/*
 * Fluent builder for an Android WifiConfiguration: setters store the SSID, password and security
 * mode, and build creates an enabled configuration and applies the key settings for the chosen
 * mode. The setSsid and setPassword methods wrap their value in double quotes. The raw variants
 * store the value exactly as given.
 */
package com.teltatix.sdk.util;

import android.net.wifi.WifiConfiguration;

public class WifiConfigurationBuilder {

    public enum SecurityMode {
        OPEN, WEP, PSK
    }

    private String ssid;
    private String password;
    private SecurityMode securityMode;

    public WifiConfigurationBuilder setSsid(String ssid) {
        // Stores the quoted text form, e.g. home becomes "home" with the quotes included, which
        // Android treats as a plain-text SSID; use setRawSsid for an unquoted value such as hex.
        this.ssid = "\"" + ssid + "\"";
        return this;
    }

    public WifiConfigurationBuilder setRawSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public WifiConfigurationBuilder setPassword(String password) {
        this.password = "\"" + password + "\"";
        return this;
    }

    public WifiConfigurationBuilder setRawPassword(String password) {
        this.password = password;
        return this;
    }

    public WifiConfigurationBuilder setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
        return this;
    }

    public WifiConfiguration build() {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = ssid;
        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        applySecurity(wifiConfiguration);
        return wifiConfiguration;
    }

    private void applySecurity(WifiConfiguration wifiConfiguration) {
        // Switching on an enum throws NullPointerException when securityMode was never set, so
        // setSecurityMode must be called before build.
        switch (securityMode) {
            case OPEN:
                // Open Network
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            case WEP:
                // WEP Network
                wifiConfiguration.wepKeys[0] = password;
                wifiConfiguration.wepTxKeyIndex = 0;
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            case PSK:
                // WPA Network
                wifiConfiguration.preSharedKey = password;
                break;
        }

    }


}

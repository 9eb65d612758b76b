/*
 * Checks whether the app may read Wi-Fi scan results and asks the Wi-Fi service to start a scan.
 * canReadWifiScans combines the Wi-Fi state grant with the location grants from PermissionUtils.
 * startWifiScan does not use that check and needs only CHANGE_WIFI_STATE.
 */
package analytics.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import sdk.support.MetricsHelper;

public class WifiScanHelper {

    public static boolean canReadWifiScans(Context context) {
        boolean allowAccessWifiState = context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE")
                == PackageManager.PERMISSION_GRANTED;

        // Below API 23 (Android 6.0), the Wi-Fi state grant alone decides the result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return allowAccessWifiState;
        }

        boolean allowAccessCoarseLocation = PermissionUtils.hasCoarseLocation(context);
        boolean allowAccessFineLocation = PermissionUtils.hasFineLocation(context);

        // From API 23 on, Wi-Fi state must be granted together with either location level. For
        // example, Wi-Fi state plus coarse location returns true, while fine location without
        // Wi-Fi state returns false.
        return allowAccessWifiState && (allowAccessCoarseLocation || allowAccessFineLocation);
    }

    public static boolean startWifiScan(Context context) {
        // The service is taken from the application context, so the manager is not tied to a
        // short-lived component.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean allowChangeWifiState = context.checkCallingOrSelfPermission("android.permission.CHANGE_WIFI_STATE")
                == PackageManager.PERMISSION_GRANTED;

        // The result stays false when the permission is missing, when the service declines, or
        // when startScan throws. True means only that the scan request was accepted.
        boolean scanResult = false;
        if (allowChangeWifiState) {
            try {
                scanResult = wifiManager.startScan();
            } catch (Exception exception) {
                MetricsHelper.logException(exception);
            }
        }

        return scanResult;
    }
}

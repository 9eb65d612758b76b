package collectors;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import analytics.util.WifiScanHelper;

import com.teltatix.sdk.preferences.AppPreferences;

import storage.CollectedData;

import sdk.support.MetricsHelper;

import java.util.ArrayList;
import java.util.List;

public class WifiScanCollector {

    /**
     * Records each Wi-Fi scan result the device holds, with the location, and stores the time of
     * collecting. Nothing happens without the permissions to read scans.
     */
    public static void collect(Context context, Location location) {
        if (!WifiScanHelper.canReadWifiScans(context)) return;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null) {
                List<ContentValues> rows = new ArrayList<>();
                for (ScanResult result : results) {
                    ContentValues row = CollectedData.newRow(location);
                    row.put("bssid", result.BSSID);
                    row.put("ssid", result.SSID);
                    row.put("level", result.level);
                    row.put("frequency", result.frequency);
                    row.put("capabilities", result.capabilities);
                    rows.add(row);
                }
                CollectedData.insert(context, CollectedData.WIFI_SCANS, rows.toArray(new ContentValues[0]));
            }
            AppPreferences.WifiScanPreferences.setLastWifiScanTime(context, System.currentTimeMillis());
        } catch (Exception e) {
            MetricsHelper.logException(e);
        }
    }
}

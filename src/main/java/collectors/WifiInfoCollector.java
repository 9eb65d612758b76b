package collectors;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import analytics.util.WifiScanHelper;

import storage.CollectedData;

import sdk.support.MetricsHelper;

public class WifiInfoCollector {

    /**
     * Records the connected Wi-Fi network with the location; nothing when no network is connected
     * or the Wi-Fi state and location may not be read.
     */
    public static void collect(Context context, Location location) {
        if (!WifiScanHelper.canReadWifiScans(context)) return;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info == null || info.getNetworkId() == -1) return;

            ContentValues row = CollectedData.newRow(location);
            row.put("bssid", info.getBSSID());
            row.put("ssid", info.getSSID());
            row.put("rssi", info.getRssi());
            row.put("link_speed", info.getLinkSpeed());
            row.put("frequency", info.getFrequency());
            CollectedData.insert(context, CollectedData.WIFI_INFO, row);
        } catch (Exception e) {
            MetricsHelper.logException(e);
        }
    }
}

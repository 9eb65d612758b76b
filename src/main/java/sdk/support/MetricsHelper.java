package sdk.support;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class MetricsHelper {

    public static void logException(Exception exception) {
        Log.e("TeltaTix", String.valueOf(exception.getMessage()), exception);
    }

    /**
     * Reads the device's advertising id from the ad-id service; null when it can't be read. Call
     * it off the main thread.
     */
    public static String getAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }
}

package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import analytics.util.PermissionUtils;

import sdk.support.MetricsHelper;

public class LocationProvider {

    public interface LocationCallback {
        void onLocation(Location location);
    }

    /**
     * Hands the newest last known fix of the enabled providers to the callback, at once and on the
     * calling thread; null without location permission or without any fix.
     */
    public static void requestLocation(Context context, LocationCallback callback) {
        Location best = null;
        if (PermissionUtils.hasFineLocation(context) || PermissionUtils.hasCoarseLocation(context)) {
            try {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            } catch (Exception e) {
                MetricsHelper.logException(e);
            }
        }
        callback.onLocation(best);
    }
}

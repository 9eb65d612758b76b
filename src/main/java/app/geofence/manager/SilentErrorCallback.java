package app.geofence.manager;

/**
 * Drops removal failures; a failed removal still means the add never runs.
 */
public class SilentErrorCallback implements GeofenceManager.ErrorCallback {

    @Override
    public void onError(Exception exception, int requestCode) {
        // silent
    }

}

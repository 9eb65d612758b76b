/*
 * Error callback that discards the exception and request code it receives.
 */
package app.geofence.manager;

public class EmptyErrorCallback implements GeofenceManager.ErrorCallback {

    @Override
    public void onError(final Exception exception, final int requestCode) {
    }

}

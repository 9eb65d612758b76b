/*
 * Success callback that ignores its result; it discards the outcome of the add task.
 */
package app.geofence.manager;

public class EmptySuccessCallback implements GeofenceManager.SuccessCallback<Void> {

    @Override
    public void onSuccess(Void object) {
    }

}

package app.geofence.manager;

/**
 * Placeholder removal listener; the add is chained separately as another success listener.
 */
public class NoOpSuccessCallback implements GeofenceManager.SuccessCallback<Void> {

    @Override
    public void onSuccess(Void object) {
    }

}

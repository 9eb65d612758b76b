/*
 * Success step that runs once the removal of old geofences succeeds. It asks the manager to
 * register the stored list and ignores the outcome of that add through empty callbacks.
 */
package app.geofence.manager;

import location.GeofenceData;

import java.util.List;

public class AddGeofencesCallback implements GeofenceManager.SuccessCallback<Void> {

    public final List<GeofenceData> geofences;

    public final GeofenceManager manager;

    public AddGeofencesCallback(final GeofenceManager manager, final List<GeofenceData> geofences) {
        this.manager = manager;
        this.geofences = geofences;
    }

    @Override
    public void onSuccess(Void object) {
        manager.addGeofencesTask(geofences)
                .addOnSuccessListener(new EmptySuccessCallback())
                .addOnFailureListener(new EmptyErrorCallback());
    }

}

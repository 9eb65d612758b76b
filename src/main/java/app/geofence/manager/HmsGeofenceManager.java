/*
 * HMS location geofence backend capped at 8 geofences. addGeofencesTask converts each GeofenceData
 * with Geofence.Builder, packs the results into a GeofenceRequest, and registers them against the
 * shared PendingIntent. removeGeofencesTask deletes the list registered for that same intent. Both
 * wrap the returned Task in HmsGeofenceTask, using request code 897 for add and 898 for remove.
 */
package app.geofence.manager;

import android.content.Context;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.GeofenceService;

import location.GeofenceData;

import java.util.List;

public class HmsGeofenceManager extends GeofenceManager<Geofence> {

    public GeofenceService service;

    public HmsGeofenceManager(Context context) {
        super(context);
        service = new GeofenceService(context);
    }

    @Override
    public int getMaxGeofences() {
        return 8;
    }

    @Override
    public GeofenceTask<Void> addGeofencesTask(List<GeofenceData> geofences) {
        Task<Void> task = service.createGeofenceList(buildGeofenceRequest(geofences), getPendingIntent());
        return new HmsGeofenceTask<>(task, 897);
    }

    @Override
    public GeofenceTask<Void> removeGeofencesTask() {
        Task<Void> task = service.deleteGeofenceList(getPendingIntent());
        return new HmsGeofenceTask<>(task, 898);
    }

    public final GeofenceRequest buildGeofenceRequest(List<GeofenceData> geofences) {
        return new GeofenceRequest.Builder()
                .setInitConversions(1)
                .createGeofenceList(toPlatformGeofences(geofences))
                .build();
    }

    @Override
    public Geofence toPlatformGeofence(GeofenceData geofence) {
        // Uses the item's id as the unique id and a round area at its coordinates and radius. The
        // valid time of -1, conversions of 3 and interval of 0 are the same for every item.
        return new Geofence.Builder()
                .setUniqueId(geofence.id)
                .setRoundArea(geofence.latitude, geofence.longitude, geofence.radius)
                .setValidContinueTime(-1L)
                .setConversions(3)
                .setNotificationInterval(0)
                .build();
    }

    /**
     * Unlike the Gms wrapper, every failure reports this task's own request code. Each
     * registration returns this so that calls chain.
     */
    public static class HmsGeofenceTask<T> implements GeofenceTask<T> {

        public final Task<T> task;

        public final int requestCode;

        public HmsGeofenceTask(Task<T> task, int requestCode) {
            this.task = task;
            this.requestCode = requestCode;
        }

        @Override
        public GeofenceTask<T> addOnSuccessListener(SuccessCallback<? super T> callback) {
            task.addOnSuccessListener(new HmsSuccessAdapter<>(callback));
            return this;
        }

        @Override
        public GeofenceTask<T> addOnFailureListener(ErrorCallback callback) {
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    callback.onError(exception, requestCode);
                }
            });
            return this;
        }

    }

}

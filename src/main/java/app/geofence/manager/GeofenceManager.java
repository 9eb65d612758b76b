/*
 * Base class for platform geofence backends. addGeofences trims the list to the backend's limit,
 * asks the backend to remove geofences registered for the cached PendingIntent, and adds the new
 * list through AddGeofencesCallback only if that removal succeeds. Subclasses supply the limit,
 * the add and remove tasks, and the per-item conversion. The pending intent is built once and
 * reused, so both tasks target the same registration. GeofenceTask and the two callback interfaces
 * hide each platform's own task type.
 */
package app.geofence.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.teltatix.sdk.SystemEventsReceiver;
import com.teltatix.sdk.data.DataCollectingService;

import location.GeofenceData;

import java.util.ArrayList;
import java.util.List;

public abstract class GeofenceManager<TGeofence> {

    public final Context context;

    public PendingIntent pendingIntent;

    public GeofenceManager(Context context) {
        this.context = context;
    }

    public void addGeofences(List<GeofenceData> geofences) {
        // A null list returns before anything runs, so existing registrations are left untouched.
        if(geofences == null) {
            return;
        }

        int count = getMaxGeofences();

        // Keeps the first count items; for example, 120 items with a limit of 100 leaves items 0
        // to 99. subList returns a view backed by the caller's list, not a copy.
        if(geofences.size() > count) {
            geofences = geofences.subList(0, count);
        }

        // clear previously registered geofences, then register the new ones
        removeGeofencesTask()
                .addOnSuccessListener(new NoOpSuccessCallback())
                .addOnFailureListener(new SilentErrorCallback())
                .addOnSuccessListener(new AddGeofencesCallback(this, geofences));
    }

    public abstract int getMaxGeofences();

    public abstract GeofenceTask<Void> addGeofencesTask(List<GeofenceData> geofences);

    public abstract GeofenceTask<Void> removeGeofencesTask();

    public PendingIntent getPendingIntent() {
        if(pendingIntent != null) {
            return pendingIntent;
        }

        // From Android O the intent targets the broadcast receiver; older releases target the
        // service. Request code 0 and FLAG_UPDATE_CURRENT are used in both branches.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, SystemEventsReceiver.class);
            intent.setAction("com.teltatix.sdk.GEOFENCE_TRANSITIONS");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(context, DataCollectingService.class);
            intent.setAction("com.teltatix.sdk.COLLECTING_GEOFENCE_TRANSITIONS_ACTION");
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    public List<TGeofence> toPlatformGeofences(List<GeofenceData> geofences) {
        List<TGeofence> converted = new ArrayList<>(geofences.size());
        for(GeofenceData geofence : geofences) {
            converted.add(toPlatformGeofence(geofence));
        }
        return converted;
    }

    public abstract TGeofence toPlatformGeofence(GeofenceData geofence);

    public interface GeofenceTask<T> {

        GeofenceTask<T> addOnSuccessListener(SuccessCallback<? super T> callback);

        GeofenceTask<T> addOnFailureListener(ErrorCallback callback);

    }

    public interface SuccessCallback<T> {

        void onSuccess(T object);

    }

    public interface ErrorCallback {

        void onError(Exception exception, int requestCode);

    }

}

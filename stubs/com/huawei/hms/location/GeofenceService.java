// Stand-in for Huawei mobile services' geofence service: keeps the device's registered geofences
// per PendingIntent; a geofence with a known unique id replaces the old one.
package com.huawei.hms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.huawei.hmf.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeofenceService {

    /** Registered geofences by unique id, per PendingIntent that their conversions go to. */
    public static final Map<PendingIntent, Map<String, Geofence>> registered = new ConcurrentHashMap<>();

    public GeofenceService(Context context) {
    }

    public Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent pendingIntent) {
        Map<String, Geofence> geofences = registered.computeIfAbsent(pendingIntent, key -> new LinkedHashMap<>());
        synchronized (geofences) {
            for (Geofence geofence : request.geofences) {
                geofences.put(geofence.uniqueId, geofence);
            }
        }
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    public Task<Void> deleteGeofenceList(PendingIntent pendingIntent) {
        registered.remove(pendingIntent);
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}

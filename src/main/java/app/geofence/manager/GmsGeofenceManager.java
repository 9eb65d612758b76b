/*
 * Google Play services geofence backend with a limit of 100. Each GeofenceData becomes an r_2
 * built from the item's id, coordinates and radius. addGeofencesTask gathers the non-null
 * converted items into an n0.e_2 request. Both add and remove submit a builder-made call through
 * client.b and wrap the returned m_2 in GmsGeofenceTask, with a fallback request code of 997 for
 * add and 998 for remove. That wrapper attaches listeners to the task and maps each failure to a
 * request code.
 */
package app.geofence.manager;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.internal.f_2;

import location.GeofenceData;

import java.util.ArrayList;
import java.util.List;

import a0.j_2;

import l0.r_2;

import q0.i_2;
import q0.m_2;

public class GmsGeofenceManager extends GeofenceManager<r_2> {

    public n0.c_2 client;

    public GmsGeofenceManager(Context context) {
        super(context);
        client = new n0.c_2(context);
    }

    @Override
    public int getMaxGeofences() {
        return 100;
    }

    @Override
    public GeofenceTask<Void> removeGeofencesTask() {
        PendingIntent pendingIntent = getPendingIntent();
        j_2.a_2 builder = j_2.a();
        builder.a = new g.d_2(pendingIntent);
        builder.d = 2425;
        m_2 task = client.b(1, builder.a());
        return new GmsGeofenceTask<>(task, 998);
    }

    @SuppressLint("MissingPermission")
    @Override
    public GeofenceTask<Void> addGeofencesTask(List<GeofenceData> geofences) {
        ArrayList<r_2> parcelableGeofences = new ArrayList<>();
        List<r_2> converted = toPlatformGeofences(geofences);
        if (!converted.isEmpty()) {
            for (n0.b_2 geofence : converted) {
                // Null conversions are skipped rather than added to the request.
                if (geofence != null) {
                    f_2.b(geofence instanceof r_2, "Geofence must be created using Geofence.Builder.");
                    parcelableGeofences.add((r_2) geofence);
                }
            }
        }
        // This condition is false when the input list was empty or every converted item was null.
        f_2.b(!parcelableGeofences.isEmpty(), "No geofence has been added to this request.");
        n0.e_2 request = new n0.e_2(parcelableGeofences, 1, "", null);
        PendingIntent pendingIntent = getPendingIntent();
        // same request, tagged with the client's value
        n0.e_2 taggedRequest = new n0.e_2(request.a, request.b, request.c, client.b);
        j_2.a_2 builder = j_2.a();
        builder.a = new g.j_2(taggedRequest, pendingIntent);
        builder.d = 2424;
        m_2 task = client.b(1, builder.a());
        return new GmsGeofenceTask<>(task, 997);
    }

    @Override
    public r_2 toPlatformGeofence(GeofenceData geofence) {
        String id = geofence.id;
        f_2.f(id, "Request ID can't be set to null");
        double latitude = geofence.latitude;
        double longitude = geofence.longitude;
        float radius = geofence.radius;
        // The condition accepts a latitude in [-90, 90] and a longitude in [-180, 180]. A NaN
        // coordinate still yields false, because the upper-bound comparison fails for NaN.
        f_2.b(!(latitude < -90.0) && latitude <= 90.0, "Invalid latitude: " + latitude);
        f_2.b(!(longitude < -180.0) && longitude <= 180.0, "Invalid longitude: " + longitude);
        // Rejects a radius of zero, a negative radius and NaN.
        f_2.b(radius > 0.0F, "Invalid radius: " + radius);
        return new r_2(id, 3, (short) 1, latitude, longitude, radius, -1L, 0, -1);
    }

    /**
     * Adapts m_2 to GeofenceTask. Each listener call registers on task.b, then calls task.e(),
     * then returns this so that calls chain as in addGeofences.
     */
    public static class GmsGeofenceTask<T> implements GeofenceTask<T> {

        public final m_2 task;

        public final int requestCode;

        public GmsGeofenceTask(m_2 task, int requestCode) {
            this.task = task;
            this.requestCode = requestCode;
        }

        @Override
        public GeofenceTask<T> addOnSuccessListener(SuccessCallback<? super T> callback) {
            // Wraps the callback so that the task's result reaches SuccessCallback.onSuccess
            // unchanged.
            GmsSuccessAdapter listener = new GmsSuccessAdapter(callback);
            task.b.a(new q0.j_2<>(q0.g_2.a, listener));
            task.e();
            return this;
        }

        @Override
        public GeofenceTask<T> addOnFailureListener(ErrorCallback callback) {
            q0.c_2 listener = new q0.c_2() {
                @Override
                public void a(Exception exception) {
                    // API failures report their own status code, anything else this task's request code
                    int requestCode = exception instanceof z.b_2 ?
                            ((z.b_2) exception).a.b : GmsGeofenceTask.this.requestCode;
                    callback.onError(exception, requestCode);
                }
            };
            task.b.a(new i_2<>(q0.g_2.a, listener));
            task.e();
            return this;
        }

    }

}

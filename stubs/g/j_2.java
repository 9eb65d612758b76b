// Stand-in for Google Play services' call that adds a request's geofences for a PendingIntent,
// under the shrunk name the SDK uses. Like the service, it needs fine location permission and
// fails with status 1004 without it; a geofence with a known request id replaces the old one.
package g;

import android.Manifest;
import android.app.PendingIntent;
import android.content.pm.PackageManager;

import java.util.Map;

import l0.r_2;

import n0.e_2;

import q0.m_2;

public final class j_2 implements a0.j_2.Call {

    private final e_2 request;

    private final PendingIntent pendingIntent;

    public j_2(e_2 request, PendingIntent pendingIntent) {
        this.request = request;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void run(z.c_2 client, m_2 task) {
        if (client.a.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            task.setException(new z.b_2(new z.b_2.Status(1004)));
            return;
        }
        Map<String, r_2> geofences = n0.c_2.geofencesOf(pendingIntent);
        synchronized (geofences) {
            for (r_2 geofence : request.a) {
                geofences.put(geofence.requestId, geofence);
            }
        }
        task.setResult(null);
    }
}

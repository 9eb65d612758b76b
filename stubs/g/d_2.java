// Stand-in for Google Play services' call that removes the geofences of a PendingIntent, under
// the shrunk name the SDK uses.
package g;

import android.app.PendingIntent;

import a0.j_2;

import q0.m_2;

public final class d_2 implements j_2.Call {

    private final PendingIntent pendingIntent;

    public d_2(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void run(z.c_2 client, m_2 task) {
        n0.c_2.registered.remove(pendingIntent);
        task.setResult(null);
    }
}

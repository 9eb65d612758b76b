// Stand-in for Google Play services' geofencing client and the geofencing service behind it,
// under the shrunk name the SDK uses: keeps the device's registered geofences per PendingIntent.
package n0;

import android.app.PendingIntent;
import android.content.Context;

import l0.r_2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class c_2 extends z.c_2 {

    /** Registered geofences by request id, per PendingIntent that their transitions go to. */
    public static final Map<PendingIntent, Map<String, r_2>> registered = new ConcurrentHashMap<>();

    public c_2(Context context) {
        super(context);
    }

    public static Map<String, r_2> geofencesOf(PendingIntent pendingIntent) {
        return registered.computeIfAbsent(pendingIntent, key -> new LinkedHashMap<>());
    }
}

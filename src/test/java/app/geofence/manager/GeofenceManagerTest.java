/*
 * Checks the GMS and HMS geofence managers under Robolectric: each call to addGeofences replaces
 * what the manager registered before with the head of the new list, capped at a per-platform
 * count. Registrations are read back from static registered maps keyed by the manager's
 * PendingIntent, after idling the main looper. The other tests check the PendingIntent's target,
 * the coordinate and radius bounds of the GMS conversion, and which request code a failure
 * listener receives.
 */
package app.geofence.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.huawei.hms.location.GeofenceService;
import com.teltatix.sdk.data.DataCollectingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import location.GeofenceData;

@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds count geofences with ids prefix0, prefix1 and so on, all at one point with radius
     * 100f, so only the ids tell them apart in the asserts.
     */
    private static List<GeofenceData> geofences(String prefix, int count) {
        List<GeofenceData> geofences = new ArrayList<>();
        for (int i = 0; i < count; i++) geofences.add(new GeofenceData(prefix + i, 52.0, 21.0, 100f));
        return geofences;
    }

    /**
     * Runs everything queued on the main looper, so work posted there by the managers has finished
     * before the asserts read the registered maps.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gmsReplacesTheRegisteredGeofencesWithTheFirstHundred() {
        // Only the GMS test grants fine location; the HMS test below runs without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GmsGeofenceManager manager = new GmsGeofenceManager(app);
        // Of the 120 geofences, exactly 100 are registered and old99 is among them, so old100 to
        // old119 are the ones dropped.
        manager.addGeofences(geofences("old", 120));
        idle();
        assertEquals(100, n0.c_2.registered.get(manager.getPendingIntent()).size());
        assertTrue(n0.c_2.registered.get(manager.getPendingIntent()).containsKey("old99"));

        // The second call replaces the registration rather than adding to it: the key set is
        // exactly new0 and new1, in that order, with no old id left.
        manager.addGeofences(geofences("new", 2));
        idle();
        assertEquals(List.of("new0", "new1"), new ArrayList<>(n0.c_2.registered.get(manager.getPendingIntent()).keySet()));
        // The PendingIntent is a broadcast with the transitions action that CollectingTest sends
        // to SystemEventsReceiver.
        ShadowPendingIntent target = shadowOf(manager.getPendingIntent());
        assertTrue(target.isBroadcast());
        assertEquals("com.teltatix.sdk.GEOFENCE_TRANSITIONS", target.getSavedIntent().getAction());
    }

    @Test
    public void hmsReplacesTheRegisteredGeofencesWithTheFirstEight() {
        HmsGeofenceManager manager = new HmsGeofenceManager(app);
        // HMS keeps eight: ten go in and eight are registered.
        manager.addGeofences(geofences("old", 10));
        idle();
        assertEquals(8, GeofenceService.registered.get(manager.getPendingIntent()).size());

        manager.addGeofences(geofences("new", 1));
        idle();
        assertEquals(List.of("new0"), new ArrayList<>(GeofenceService.registered.get(manager.getPendingIntent()).keySet()));
    }

    @Test
    public void belowOreoTransitionsGoToDataCollectingService() {
        // At SDK_INT 25 the PendingIntent starts DataCollectingService instead of sending a
        // broadcast.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        ShadowPendingIntent target = shadowOf(new HmsGeofenceManager(app).getPendingIntent());
        assertTrue(target.isService());
        assertEquals(DataCollectingService.class.getName(), target.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void gmsChecksEachGeofenceAndTheRequest() {
        GmsGeofenceManager manager = new GmsGeofenceManager(app);
        // The bounds are inclusive, so latitude 90 and longitude -180 pass. Latitude 90.1,
        // longitude 180.1, a NaN latitude and a zero radius each throw IllegalArgumentException,
        // and a null id throws NullPointerException instead.
        assertEquals(90.0, manager.toPlatformGeofence(new GeofenceData("edge", 90.0, -180.0, 1f)).latitude, 0);
        assertThrows(IllegalArgumentException.class, () -> manager.toPlatformGeofence(new GeofenceData("a", 90.1, 0, 1f)));
        assertThrows(IllegalArgumentException.class, () -> manager.toPlatformGeofence(new GeofenceData("a", 0, 180.1, 1f)));
        assertThrows(IllegalArgumentException.class, () -> manager.toPlatformGeofence(new GeofenceData("a", Double.NaN, 0, 1f)));
        assertThrows(IllegalArgumentException.class, () -> manager.toPlatformGeofence(new GeofenceData("a", 0, 0, 0f)));
        assertThrows(NullPointerException.class, () -> manager.toPlatformGeofence(new GeofenceData(null, 0, 0, 1f)));
        // An empty list is refused when the request is built.
        assertThrows(IllegalArgumentException.class, () -> manager.addGeofencesTask(new ArrayList<>()));
    }

    @Test
    public void gmsFailuresReportTheApiStatusOrTheTaskRequestCode() {
        // An AtomicInteger lets the listener lambda store the request code it is handed.
        AtomicInteger code = new AtomicInteger();
        GmsGeofenceManager manager = new GmsGeofenceManager(app);
        // A real registration fails in this setup, and its listener receives 1004.
        manager.addGeofencesTask(geofences("g", 1)).addOnFailureListener((exception, requestCode) -> code.set(requestCode));
        idle();
        assertEquals(1004, code.get());

        // A task wrapped directly with request code 997 fails with a plain exception, and the
        // listener then gets the wrapper's own code 997.
        q0.m_2 task = new q0.m_2();
        new GmsGeofenceManager.GmsGeofenceTask<Void>(task, 997)
                .addOnFailureListener((exception, requestCode) -> code.set(requestCode));
        task.setException(new IllegalStateException("lost"));
        idle();
        assertEquals(997, code.get());
    }
}

/*
 * Drives the SDK's collecting paths end to end under Robolectric. Jobs run through Harness.runJob,
 * alarms and system broadcasts go to the SDK's receivers, and below Oreo the started
 * DataCollectingService intent is handled by calling onHandleIntent directly. Each test starts
 * from a reset, enabled and initialized SDK with one scanned network, one connection and two last
 * known locations. It then checks the rows written to the CollectedData tables, the stored
 * preferences and whether a wifi scan was started. Permissions are granted per test because what
 * gets recorded depends on them.
 */
package com.teltatix.sdk;

import static com.teltatix.sdk.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.PersistableBundle;

import com.teltatix.sdk.data.CollectingJobService;
import com.teltatix.sdk.data.DataCollectingService;
import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.scheduling.ScheduledTaskReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import collectors.GeofenceDispatcher;
import storage.CollectedData;

@RunWith(RobolectricTestRunner.class)
public class CollectingTest {

    /**
     * Leftover static state is reset first, then the SDK is enabled and initialized. The jobs that
     * later tests read back by id therefore come from this initialization.
     */
    @Before
    public void startSdkWithWifiAndLocation() {
        Harness.resetSdk();
        AppPreferences.setEnabled(app(), true);
        TeltaTix.initialize(app());

        WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // The one scan result the wifi tests expect back; its BSSID, level and SSID are asserted
        // in the stored rows.
        ScanResult scan = new ScanResult();
        scan.BSSID = "00:11:22:33:44:55";
        scan.SSID = "Cafe";
        scan.level = -55;
        scan.frequency = 2412;
        scan.capabilities = "[WPA2-PSK]";
        shadowOf(wifiManager).setScanResults(List.of(scan));
        // Connection info for the wifi_info table; its BSSID is what the first wifi test checks.
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("Home".getBytes(StandardCharsets.UTF_8)).setBssid("66:77:88:99:aa:bb")
                .setNetworkId(3).setRssi(-40).build());

        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network fix is older (time 1000) than the GPS fix (time 2000). Rows carry 52.25 and
        // 21.0, which shows the newest last known location is the one used.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(50.0, 19.0, 1000));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(52.25, 21.0, 2000));
    }

    /**
     * Only the coordinates and the time are set; the time is what orders fixes when the newest one
     * is picked.
     */
    private static Location location(double latitude, double longitude, long time) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    /**
     * Wifi read, wifi change and fine location: the set under which both scans and connection info
     * are recorded.
     */
    private static void grantWifiAndLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static DataCollectingService dataCollectingService() {
        return Robolectric.buildService(DataCollectingService.class).create().get();
    }

    /**
     * Every row of a table as column-to-value maps. Integer columns come back as Long and real
     * columns as Double, hence -55L and 52.25 in the asserts.
     */
    private static List<Map<String, Object>> rows(String table) {
        return CollectedData.read(app(), table);
    }

    /**
     * The name of the first event row; each collecting path tested here writes one naming the kind
     * of collection.
     */
    private static String eventName() {
        return (String) rows(CollectedData.EVENTS).get(0).get("name");
    }

    /**
     * A SCAN_RESULTS_AVAILABLE broadcast among the app's sent broadcasts is taken here as the sign
     * that a scan was started.
     */
    private static boolean scanStarted() {
        return shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(intent -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()));
    }

    /**
     * The JOB_TYPE_KEY string in the extras chooses which collection CollectingJobService runs;
     * the id is given to match the one the SDK uses for that type.
     */
    private static JobInfo job(String type, int id) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("JOB_TYPE_KEY", type);
        return new JobInfo.Builder(id, new android.content.ComponentName(app(), CollectingJobService.class)).setExtras(extras).build();
    }

    @Test
    public void wifiScanJobRecordsScansAndConnectionWithTheNewestLocationThenScans() throws Exception {
        grantWifiAndLocation();
        // The job the SDK itself scheduled under id 12738 is used rather than a built one, so its
        // stored extras are exercised too.
        JobInfo wifiScanJob = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(12738);
        Harness.runJob(CollectingJobService.class, wifiScanJob);

        assertEquals("wifi_collecting", eventName());
        Map<String, Object> scan = rows(CollectedData.WIFI_SCANS).get(0);
        assertEquals("00:11:22:33:44:55", scan.get("bssid"));
        assertEquals(-55L, scan.get("level"));
        assertEquals(52.25, scan.get("latitude"));
        Map<String, Object> info = rows(CollectedData.WIFI_INFO).get(0);
        assertEquals("66:77:88:99:aa:bb", info.get("bssid"));
        assertEquals(21.0, info.get("longitude"));
        // After the rows are written, the last scan time is stamped and a scan is requested. The
        // scan is only seen later, so await polls for it.
        assertTrue(AppPreferences.WifiScanPreferences.getLastWifiScanTime(app()) > 0);
        Harness.await(CollectingTest::scanStarted);
    }

    @Test
    public void withoutLocationPermissionOnlyTheEventIsRecorded() throws Exception {
        // With only wifi state granted, the event row is still written, but no scan or connection
        // rows are stored and the last scan time stays 0.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        Harness.runJob(CollectingJobService.class, job("com.teltatix.sdk.WIFI_SCANS", 12738));

        assertEquals("wifi_collecting", eventName());
        assertTrue(rows(CollectedData.WIFI_SCANS).isEmpty());
        assertTrue(rows(CollectedData.WIFI_INFO).isEmpty());
        assertEquals(0, AppPreferences.WifiScanPreferences.getLastWifiScanTime(app()));
    }

    @Test
    public void basicJobRecordsItsEventAndReenablesSchedulingAWeekAfterItWasDisabled() throws Exception {
        // Scheduling is switched off, with the disable time set one minute (60000 ms) short of a
        // week (604800000 ms) ago. The first basic job therefore leaves it off.
        AppPreferences.getPreferences(app()).edit().putBoolean("isSchedulingEnabled", false).commit();
        AppPreferences.SchedulingPreferences.setSchedulingDisabledTime(app(), System.currentTimeMillis() - 604800000L + 60000);
        Harness.runJob(CollectingJobService.class, job("com.teltatix.sdk.BASIC", 1));
        assertFalse(AppPreferences.SchedulingPreferences.isSchedulingEnabled(app()));

        // A disable time of exactly a week ago is enough, so the second run turns scheduling back
        // on.
        AppPreferences.SchedulingPreferences.setSchedulingDisabledTime(app(), System.currentTimeMillis() - 604800000L);
        Harness.runJob(CollectingJobService.class, job("com.teltatix.sdk.BASIC", 1));
        assertTrue(AppPreferences.SchedulingPreferences.isSchedulingEnabled(app()));
        assertEquals("basic_collecting", eventName());
    }

    @Test
    public void collectingAlarmBelowOreoScansOnlyOnceTheScanPeriodPassed() throws Exception {
        // At SDK 25 the collecting alarm with request code 111 is what decides on scanning.
        Harness.setSdkInt(25);
        grantWifiAndLocation();
        Intent alarm = new Intent().putExtra("request_code", 111);
        // A scan stamped just now means the period has not passed, so the alarm starts no scan but
        // still records its RTC time. Awaiting an always-true condition idles the looper once.
        AppPreferences.WifiScanPreferences.setLastWifiScanTime(app(), System.currentTimeMillis());
        new ScheduledTaskReceiver().onReceive(app(), alarm);
        Harness.await(() -> true);
        assertFalse(scanStarted());
        assertTrue(AppPreferences.SchedulingPreferences.getLastAlarmRtcTime(app()) > 0);

        // Back-dating the last scan by the configured frequency plus one millisecond makes the
        // next alarm start a scan.
        AppPreferences.WifiScanPreferences.setLastWifiScanTime(app(), System.currentTimeMillis() - SdkSettings.getFrequencyStartingWifiScan(app()) - 1);
        new ScheduledTaskReceiver().onReceive(app(), alarm);
        Harness.await(CollectingTest::scanStarted);
    }

    @Test
    public void scanResultsBelowOreoAreCollectedByTheWakefulDataCollectingService() {
        grantWifiAndLocation();
        // At the default SDK level, scan results start no service.
        new SystemEventsReceiver().onReceive(app(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertNull(shadowOf(app()).getNextStartedService());

        Harness.setSdkInt(25);
        // At SDK 25 they start DataCollectingService while holding a wake lock.
        new SystemEventsReceiver().onReceive(app(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(DataCollectingService.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The started intent is handed over by hand because Robolectric only records it. Handling
        // it releases the wake lock and writes the event, scan and connection rows.
        dataCollectingService().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("wifi_collecting", eventName());
        assertEquals("Cafe", rows(CollectedData.WIFI_SCANS).get(0).get("ssid"));
        assertEquals(1, rows(CollectedData.WIFI_INFO).size());
    }

    @Test
    public void geofenceTransitionGoesThroughGeofenceJobToTheDispatcher() throws Exception {
        // An enter transition (1) with a triggering location, sent with the action the GMS
        // manager's PendingIntent uses.
        Intent transition = new Intent("com.teltatix.sdk.GEOFENCE_TRANSITIONS")
                .putExtra(GeofenceDispatcher.EXTRA_TRANSITION, 1)
                .putExtra(GeofenceDispatcher.EXTRA_TRIGGERING_LOCATION, location(52.0, 21.5, 3000));
        new SystemEventsReceiver().onReceive(app(), transition);

        // The broadcast leaves a pending job under 92476. It is run with two work items, the enter
        // intent and a copy changed to exit (2). Both are recorded in order and both are marked
        // complete.
        JobInfo geofenceJob = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(92476);
        Intent exit = new Intent(transition).putExtra(GeofenceDispatcher.EXTRA_TRANSITION, 2);
        Harness.runJob(CollectingJobService.class, geofenceJob, new JobWorkItem(transition), new JobWorkItem(exit));
        assertEquals("geofence_collecting", eventName());
        Map<String, Object> recorded = rows(CollectedData.GEOFENCE_TRANSITIONS).get(0);
        assertEquals(1L, recorded.get("transition"));
        assertEquals(21.5, recorded.get("longitude"));
        assertEquals(2L, rows(CollectedData.GEOFENCE_TRANSITIONS).get(1).get("transition"));
        assertEquals(2, Harness.completedWork);
    }

    @Test
    public void geofenceTransitionBelowOreoIsRecordedByDataCollectingService() {
        Harness.setSdkInt(25);
        dataCollectingService().onHandleIntent(new Intent("com.teltatix.sdk.COLLECTING_GEOFENCE_TRANSITIONS_ACTION")
                .putExtra(GeofenceDispatcher.EXTRA_TRANSITION, 2));
        assertEquals("geofence_collecting", eventName());
        assertEquals(2L, rows(CollectedData.GEOFENCE_TRANSITIONS).get(0).get("transition"));
        // Without a triggering location extra, the latitude column is null rather than 0.
        assertNull(rows(CollectedData.GEOFENCE_TRANSITIONS).get(0).get("latitude"));
    }
}

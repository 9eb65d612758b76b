/*
 * Covers the TeltaTix entry points: start, stop, the reporting, anonymous and geofencing toggles,
 * SdkSettings lookups, metadata limits, the advertising id callback and Wi-Fi auto-connect. Each
 * test reads the effects back from the shadowed JobScheduler and AlarmManager, the services the
 * application started, stored preferences, CollectedData or a local report server.
 * Harness.setSdkInt(25) switches to the pre-Oreo paths, where an alarm replaces jobs and the
 * opt-out travels as a SendingService intent. Start must come first: metadata and ad id calls made
 * before it throw.
 */
package com.teltatix.sdk;

import static com.teltatix.sdk.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.preferences.MetaDataException;
import com.teltatix.sdk.reporting.SendingJobService;
import com.teltatix.sdk.reporting.SendingService;
import com.teltatix.sdk.scheduling.SchedulePeriod;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import storage.CollectedData;

@RunWith(RobolectricTestRunner.class)
public class TeltaTixTest {

    /**
     * JUnit runs this before every test, so each begins after Harness.resetSdk; the test of calls
     * made before start depends on that.
     */
    @Before
    public void reset() {
        Harness.resetSdk();
    }

    private JobScheduler jobScheduler() {
        return (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void startStoresConnectionSchedulesJobsRecordsAppStartAndSendsForcedReport() throws Exception {
        AppPreferences.setEnabled(app(), true);
        // The host is given with a trailing slash, which the stored value drops.
        TeltaTix.start(app(), "http://localhost:1/", "key");

        assertEquals("http://localhost:1", AppPreferences.ConnectionPreferences.getHost(app()));
        assertEquals("key", AppPreferences.ConnectionPreferences.getApiKey(app()));
        // Job 21571 runs SendingJobService every two hours, the default reporting frequency.
        JobInfo reporting = jobScheduler().getPendingJob(21571);
        assertEquals(SchedulePeriod.TWO_HOURS.getMillis(), reporting.getIntervalMillis());
        assertEquals(SendingJobService.class.getName(), reporting.getService().getClassName());
        assertNotNull(jobScheduler().getPendingJob(12738));
        // The app_start event is checked through Harness.await rather than right after start.
        Harness.await(() -> CollectedData.read(app(), CollectedData.EVENTS).size() == 1);
        assertEquals("app_start", CollectedData.read(app(), CollectedData.EVENTS).get(0).get("name"));

        // No report timestamp is stored yet, so start also launches SendingService with the
        // forced-reporting flag.
        Intent forced = shadowOf(app()).getNextStartedService();
        assertEquals(SendingService.class.getName(), forced.getComponent().getClassName());
        assertTrue(forced.getBooleanExtra("com.teltatix.sdk.FORCED_REPORTING", false));
    }

    @Test
    public void startSkipsTheForcedReportWithinItsPeriod() {
        // A report timestamp of now falls inside the reporting period, so start launches no forced
        // report.
        AppPreferences.ReportPreferences.setReportTimestamp(app(), System.currentTimeMillis());
        TeltaTix.start(app(), "http://localhost:1", "key");
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void startBelowOreoSchedulesTheCollectingAlarm() {
        Harness.setSdkInt(25);
        AppPreferences.setEnabled(app(), true);
        TeltaTix.start(app(), "http://localhost:1", "key");

        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Below Oreo, collecting uses a repeating alarm every fifteen minutes, and no job is
        // scheduled at all.
        assertEquals(SchedulePeriod.FIFTEEN_MINUTES.getMillis(),
                shadowOf(alarmManager).getNextScheduledAlarm().getIntervalMs());
        assertTrue(jobScheduler().getAllPendingJobs().isEmpty());
    }

    @Test
    public void invalidStartsAndCallsBeforeStartThrow() {
        // A null context, an empty API key or a null host each fail start with
        // InitializationException.
        assertThrows(InitializationException.class, () -> TeltaTix.start(null, "http://h", "key"));
        assertThrows(InitializationException.class, () -> TeltaTix.start(app(), "http://h", ""));
        assertThrows(InitializationException.class, () -> TeltaTix.start(app(), null, "key"));
        // putMeta and getUserAdId before any start also throw InitializationException.
        assertThrows(InitializationException.class, () -> TeltaTix.putMeta("a", "b"));
        assertThrows(InitializationException.class, () -> TeltaTix.getUserAdId(adId -> { }));
    }

    @Test
    public void stopTurnsReportingOffCancelsJobsAndHasTheOptOutAcknowledged() throws Exception {
        try (Harness.ReportServer server = new Harness.ReportServer()) {
            TeltaTix.start(app(), server.host, "key");
            // Reporting is turned on first, so stop has something to turn off and an opt-out to
            // send.
            TeltaTix.setReportingEnabled(true);
            TeltaTix.stop(app());

            assertFalse(TeltaTix.isReportingEnabled(app()));
            assertNull(jobScheduler().getPendingJob(21571));
            assertNull(jobScheduler().getPendingJob(12738));
            // Right after stop the opt-out is not yet acknowledged; only a successful upload sets
            // that flag.
            assertFalse(AppPreferences.isOptOutAcknowledged(app()));

            // Running job 21572 uploads the opt-out; the job asks for no reschedule, and
            // acknowledgement is stored once the server has taken it.
            SendingJobService job = Harness.runJob(SendingJobService.class, jobScheduler().getPendingJob(21572));
            assertFalse(shadowOf(job).getIsRescheduleNeeded());
            assertTrue(AppPreferences.isOptOutAcknowledged(app()));
            JSONObject optOut = server.reports().get(0).getJSONObject("report");
            assertFalse(optOut.getBoolean("reportingEnabled"));
            // The opt-out report carries reportingEnabled false and a null events field.
            assertTrue(optOut.isNull("events"));
        }
    }

    @Test
    public void optOutBelowOreoGoesThroughSendingServiceAndStaysUnacknowledgedWhenRefused() throws Exception {
        Harness.setSdkInt(25);
        TeltaTix.start(app(), "http://localhost:1", "key");
        TeltaTix.setReportingEnabled(true);
        TeltaTix.stop(app());

        Intent optOut = shadowOf(app()).getNextStartedService();
        // Earlier started services, such as a forced report, are skipped until the opt-out intent
        // is found.
        while (!"com.teltatix.sdk.SENDING_SERVICE_OPT_OUT_ACTION".equals(optOut.getAction())) {
            optOut = shadowOf(app()).getNextStartedService();
        }
        // Nothing listens on localhost:1, so the upload fails and the opt-out stays
        // unacknowledged.
        new SendingService().onHandleIntent(optOut);
        assertFalse(AppPreferences.isOptOutAcknowledged(app()));
    }

    @Test
    public void settingsScheduleOrCancelAndAreStored() {
        TeltaTix.start(app(), "http://localhost:1", "key");
        TeltaTix.setReportingEnabled(true);
        // Enabling reporting schedules job 21571, and disabling cancels it.
        assertNotNull(jobScheduler().getPendingJob(21571));
        TeltaTix.setReportingEnabled(false);
        assertNull(jobScheduler().getPendingJob(21571));

        // Anonymous reporting is on by default.
        assertTrue(TeltaTix.isAnonymousReportingEnabled());
        TeltaTix.setAnonymousReportingEnabled(false);
        assertFalse(TeltaTix.isAnonymousReportingEnabled());
        TeltaTix.setGeofencingEnabled(true);
        assertTrue(TeltaTix.isGeofencingEnabled());
    }

    @Test
    public void sdkSettingsTakeStoredValuesOverConfigDefaults() {
        // Without stored settings the defaults apply: a two-hour reporting frequency,
        // Config.EVENTS_BUCKET_MILLIS and pinning off.
        assertEquals(SchedulePeriod.TWO_HOURS.getMillis(), SdkSettings.getFrequencyReporting(app()));
        assertEquals(Config.EVENTS_BUCKET_MILLIS, SdkSettings.getEventsBucketMillis(app()));
        assertFalse(SdkSettings.shouldUsePublicKeyPinning(app()));

        AppPreferences.SettingsPreferences.putSettings(app(), Map.of("FREQUENCY_REPORTING", 1234L,
                "USE_PUBLIC_KEY_PINNING", true, "IS_ANONYMOUS_ENABLED", false));
        assertEquals(1234L, SdkSettings.getFrequencyReporting(app()));
        assertTrue(SdkSettings.shouldUsePublicKeyPinning(app()));
        AppPreferences.ReportPreferences.setAnonymousEnabled(app(), true);
        // The stored setting IS_ANONYMOUS_ENABLED false wins over the report preference set to
        // true just before.
        assertFalse(SdkSettings.isReportingAnonymousEnabled(app()));
    }

    @Test
    public void metadataIsStoredClearedAndLimited() throws Exception {
        TeltaTix.start(app(), "http://localhost:1", "key");
        TeltaTix.putMeta("k".repeat(30), "v".repeat(300));
        // A 30-character key and a 300-character value are the largest accepted.
        assertEquals("v".repeat(300), TeltaTix.getAllMeta().get("k".repeat(30)));
        assertThrows(MetaDataException.class, () -> TeltaTix.putMeta("k".repeat(31), "v"));
        assertThrows(MetaDataException.class, () -> TeltaTix.putMeta("k", "v".repeat(301)));

        // One key is already stored, so 49 more make 50 entries; adding a 51st throws and leaves
        // the count at 50.
        for (int i = 1; i < 50; i++) TeltaTix.putMeta("key" + i, "v");
        assertThrows(MetaDataException.class, () -> TeltaTix.putMeta("key50", "v"));
        assertEquals(50, TeltaTix.getAllMeta().size());

        TeltaTix.clearAllMeta();
        assertTrue(TeltaTix.getAllMeta().isEmpty());
    }

    @Test
    public void userAdIdComesFromTheAdIdServiceOnAnotherThread() throws Exception {
        TeltaTix.start(app(), "http://localhost:1", "key");
        AtomicReference<String> adId = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        TeltaTix.getUserAdId(id -> {
            thread.set(Thread.currentThread());
            adId.set(id);
        });
        Harness.await(() -> adId.get() != null);
        // The callback runs on a thread other than the caller's.
        assertNotEquals(Thread.currentThread(), thread.get());
        assertEquals(sdk.support.MetricsHelper.getAdvertisingId(app()), adId.get());
    }

    @Test
    public void autoConnectAddsOrUpdatesTheNetworkOnlyWithWifiPermissions() {
        TeltaTix.start(app(), "http://localhost:1", "key");
        // Without the Wi-Fi state permissions auto-connect returns false.
        assertFalse(TeltaTix.autoConnectToWifi("Cafe"));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        assertTrue(TeltaTix.autoConnectToWifi("Cafe"));
        WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = wifiManager.getConfiguredNetworks().get(0);
        // The saved network's SSID is the given name in quotes.
        assertEquals("\"Cafe\"", saved.SSID);

        assertTrue(TeltaTix.autoConnectToWifi("Cafe"));
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        // A second call for the same name updates the existing network: still one entry, with the
        // same networkId.
        assertEquals(saved.networkId, wifiManager.getConfiguredNetworks().get(0).networkId);
    }
}

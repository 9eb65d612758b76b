/*
 * Checks the integration checker by reading what it logs under its own tag. verify against a
 * running report server must log ok for the permissions, components and Play services version,
 * with no warnings or errors, and then fail with 401 once the API key is blank. The second test
 * calls the individual checks with a bare PackageInfo, null arguments or an ApplicationInfo
 * without enough metadata. It asserts that each check returns false and logs what is missing, and
 * it pins the lowest accepted Play services version.
 */
package com.teltatix.sdk;

import static com.teltatix.sdk.Harness.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.teltatix.sdk.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IntegrationCheckerTest {

    /**
     * Logs are cleared so findings and logged see only this test's output.
     */
    @Before
    public void reset() {
        Harness.resetSdk();
        ShadowLog.clear();
    }

    /**
     * The private tag constant is read reflectively, so the filter matches exactly what the
     * checker writes.
     */
    private static final String LOG_TAG = ReflectionHelpers.getStaticField(IntegrationChecker.class, "LOG_TAG");

    /**
     * Messages at one log level, in the order they were logged.
     */
    private static List<String> findings(int level) {
        return ShadowLog.getLogsForTag(LOG_TAG).stream()
                .filter(item -> item.type == level).map(item -> item.msg).collect(Collectors.toList());
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag(LOG_TAG).stream().anyMatch(item -> item.msg.startsWith(text));
    }

    @Test
    public void verifyFindsTheManifestCompleteAndConnectsToTheServer() throws Exception {
        try (Harness.ReportServer server = new Harness.ReportServer()) {
            TeltaTix.start(app(), server.host, "key");
            TeltaTix.verify();
            // The server check's line appears later, so await polls until it is logged.
            Harness.await(() -> logged("Connecting to server ...ok (201)"));

            List<String> ok = findings(Log.INFO);
            assertTrue(ok.contains("Permission android.permission.WAKE_LOCK ...ok"));
            assertTrue(ok.contains("Permission android.permission.ACCESS_WIFI_STATE ...ok"));
            assertTrue(ok.contains("Permission android.permission.ACCESS_FINE_LOCATION ...ok"));
            assertTrue(ok.contains("Service com.teltatix.sdk.reporting.SendingService ...ok"));
            assertTrue(ok.contains("Broadcast Receiver com.teltatix.sdk.scheduling.ScheduledTaskReceiver ...ok"));
            assertTrue(ok.contains("com.google.android.gms.version ...ok"));
            assertTrue(findings(Log.ERROR).isEmpty());
            assertTrue(findings(Log.WARN).isEmpty());

            // An empty key makes the stub server answer 401; the line is matched by prefix since
            // more text follows the code.
            AppPreferences.ConnectionPreferences.setApiKey(app(), "");
            TeltaTix.verify();
            Harness.await(() -> logged("Connecting to server ...failed (401"));
        }
    }

    @Test
    public void checksReportWhatTheManifestLacks() {
        IntegrationChecker checker = new IntegrationChecker(app());
        PackageInfo bare = new PackageInfo();
        bare.requestedPermissions = new String[]{"android.permission.INTERNET"};
        assertFalse(checker.checkPermissions(bare));
        assertFalse(checker.checkWifiPermissions(bare, true));
        // A null PackageInfo or receiver list counts as missing, and the check returns false.
        assertFalse(checker.checkGeofencePermissions(null, false));
        assertFalse(checker.checkStoragePermissions(bare));
        assertFalse(checker.checkServices(bare));
        assertFalse(checker.checkReceivers(null));
        assertTrue(findings(Log.ERROR).contains("Permission android.permission.WAKE_LOCK has to be declared in AndroidManifest.xml"));
        // A missing wifi permission is a warning worded "should be declared", while missing
        // required entries are errors worded "has to be declared".
        assertTrue(findings(Log.WARN).get(0).startsWith("Permission android.permission.ACCESS_WIFI_STATE should be declared"));
        assertTrue(findings(Log.ERROR).contains("Service com.teltatix.sdk.data.DataCollectingService has to be declared in AndroidManifest.xml"));

        ApplicationInfo application = new ApplicationInfo();
        // No metadata fails, and so does version 10999999; 11000000 is the lowest value that
        // passes.
        assertFalse(checker.checkGooglePlayServices(application));
        application.metaData = new Bundle();
        application.metaData.putInt("com.google.android.gms.version", 10999999);
        assertFalse(checker.checkGooglePlayServices(application));
        application.metaData.putInt("com.google.android.gms.version", 11000000);
        assertTrue(checker.checkGooglePlayServices(application));
    }
}

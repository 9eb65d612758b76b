package com.teltatix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.teltatix.sdk.TWAHelperActivity;
import com.teltatix.sdk.TeltaTix;
import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.reporting.SendingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The host app of the example: opens the SDK's deep link as a user's browser would, answers the
 * location request, runs the services the SDK starts and waits for the forced report. Run it with
 * the stub report server listening on the manifest's HOST (README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The host's screen that the SDK redirects to. */
    public static class RedirectActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("teltatix://start"))
                .putExtra("redirect_with_params", true)
                .putExtra("teltatix_meta.campaign", "winter-sale")
                .putExtra("teltatix_meta.source", "host-example");
        TWAHelperActivity activity = Robolectric.buildActivity(TWAHelperActivity.class, deepLink).setup().get();

        // the user allows the location permissions that the SDK asks for
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // the SDK opens the host's screen once it has the ad id
        Intent redirect = null;
        for (int i = 0; i < 100 && redirect == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) redirect = started;
            }
            if (redirect == null) Thread.sleep(100);
        }

        // Android runs the service that the SDK starts for the forced report
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (SendingService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(SendingService.class, service).create().get().onHandleIntent(service);
            }
        }
        for (int i = 0; i < 100 && AppPreferences.ReportPreferences.getReportTimestamp(app) == 0; i++) {
            Thread.sleep(100);
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TeltaTix")) {
            System.out.println("TeltaTix: " + item.msg);
        }
        System.out.println("SDK started: " + TeltaTix.initialized + ", reporting enabled: " + TeltaTix.isReportingEnabled()
                + ", meta " + TeltaTix.getAllMeta());
        System.out.println("Redirect: " + (redirect == null ? "none" : redirect.getComponent().getClassName() + " " + redirect.getData()));
        long reported = AppPreferences.ReportPreferences.getReportTimestamp(app);
        System.out.println(reported == 0 ? "No report reached the server" : "Forced report taken by the server at " + reported);
    }
}

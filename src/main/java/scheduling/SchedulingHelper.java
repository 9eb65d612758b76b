/*
 * Checks and restores the scheduling-enabled flag kept in the scheduling preferences, re-enabling
 * it once enough time has passed since it was turned off.
 */
package scheduling;

import android.content.Context;

import analytics.util.MetricsRecorder;

import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.util.DebugLogger;

public class SchedulingHelper {
    public static void checkWeeklyReport(Context context) {
        // Nothing to restore while scheduling is on.
        if (AppPreferences.SchedulingPreferences.isSchedulingEnabled(context)) return;

        // re-enable scheduling one week after it was disabled
        long timeout = AppPreferences.SchedulingPreferences.getSchedulingDisabledTime(context)
                + 604800000L;

        // Example: disabled at time T, the first call at or after T + 604,800,000 ms re-enables
        // scheduling; earlier calls change nothing.
        if (System.currentTimeMillis() >= timeout)
            AppPreferences.SchedulingPreferences.enableScheduling(context);
    }

    public static boolean checkSchedulingEnabled(Context context) {
        if (!AppPreferences.SchedulingPreferences.isSchedulingEnabled(context)) {
            DebugLogger.warn(context, "SchedulingHelper - Scheduling is disabled");

            // Each check that finds scheduling disabled logs a warning and records a count under
            // code 6101 before returning false.
            MetricsRecorder.recordCount(context, 6101);

            return false;
        }

        return true;
    }
}

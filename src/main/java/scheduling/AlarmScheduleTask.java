/*
 * Wraps a repeating AlarmManager alarm that fires alarmIntent, which the caller must assign before
 * scheduling, as TeltaTix.schedule does. The constructor's interval is kept in intervalMillis,
 * while scheduleRepeating takes the interval to use as an argument.
 */
package scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import tasks.TaskBase;

import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.util.DebugLogger;

public class AlarmScheduleTask extends TaskBase {
    public PendingIntent alarmIntent;
    public long intervalMillis;

    public AlarmScheduleTask(long intervalMillis) {
        super(1);
        this.intervalMillis = intervalMillis;
    }

    public final void scheduleRepeating(Context context, long intervalMillis) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // reporting every [intervalMillis] mseconds
        long lastTrigger = AppPreferences.SchedulingPreferences.getLastAlarmRtcTime(context);
        long now = SystemClock.elapsedRealtime();
        // isInFuture reduces to lastTrigger > now. Example with interval 600: last 1,000 and now
        // 1,500 give a first trigger at 1,600; last 2,000 and now 1,500 trigger at 1,500; last 0
        // triggers at now.
        boolean isInFuture = lastTrigger + intervalMillis > now + intervalMillis;
        long trigger = lastTrigger == 0 || isInFuture
                ? now
                : lastTrigger + intervalMillis;
        DebugLogger.debug(this, "Last alarm at: " + lastTrigger + ", " +
                "triggering next at: " + trigger + ", " +
                "with interval: " + intervalMillis + ", now: " + now);
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, intervalMillis, alarmIntent);
    }

    public void cancelAlarm(Context context) {
        // A null alarmIntent means nothing is set or it was already cancelled; cancelling both the
        // alarm and the PendingIntent, then clearing it, makes repeated calls harmless.
        if (alarmIntent == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        alarmIntent.cancel();
        alarmIntent = null;
    }
}

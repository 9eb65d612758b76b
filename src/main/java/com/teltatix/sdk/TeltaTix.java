/*
 * Static entry point of the SDK: start validates and stores the API key and host, then initialize
 * keeps the application context and a MetaDataStore in static fields and, if reporting is enabled,
 * schedules background work. Scheduling uses JobScheduler jobs for reporting and Wi-Fi scans on
 * Android 8 and later and a repeating AlarmManager broadcast earlier, and the created task objects
 * are kept so cancelScheduledJobs can cancel them. Enabling and disabling reporting toggle an
 * opt-out acknowledgment flag that optOut and stop rely on. The application-level getters and
 * setters call checkInitialized first and throw InitializationException while appContext is null.
 */
package com.teltatix.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import optout.OptOutHandler;
import collectors.EventsCollector;
import scheduling.AlarmScheduleTask;
import scheduling.ReportingJob;
import scheduling.WifiScanJob;

import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.preferences.MetaDataException;
import com.teltatix.sdk.preferences.MetaDataStore;
import com.teltatix.sdk.reporting.SendingHelper;
import com.teltatix.sdk.reporting.SendingService;
import com.teltatix.sdk.scheduling.ScheduledTaskReceiver;
import com.teltatix.sdk.util.WifiConfigurationBuilder;
import com.teltatix.sdk.util.DebugLogger;

import sdk.support.MetricsHelper;
import app.context.ContextHolderProvider;

import java.util.List;
import java.util.Map;

public class TeltaTix {

    /**
     * Set by initialize and cleared by stop; checkInitialized tests this field rather than the
     * initialized flag.
     */
    private static Context appContext;

    /**
     * Gates schedule(): while false, schedule does nothing.
     */
    public static boolean initialized;

    /**
     * Backs putMeta, clearAllMeta and getAllMeta.
     */
    private static MetaDataStore prefs;

    /**
     * The last task of each kind created by schedule; depending on the API level either alarmTask
     * or the two jobs are set, and cancelScheduledJobs uses them to know what to cancel.
     */
    private static AlarmScheduleTask alarmTask;

    private static ReportingJob reportingJob;

    private static WifiScanJob wifiScanJob;

    /**
     * When true, the pre-Android-8 alarm repeats at Config.DEBUG_FREQUENCY_COLLECTING instead of
     * the stored collecting frequency.
     */
    public static boolean DEBUG_MODE;

    public static boolean SHOW_JSON;

    public static boolean MOCK_CONFIG;

    public synchronized static void initialize(final Context context) {
        // initialized and appContext must be set before isReportingEnabled() below, which throws
        // InitializationException through checkInitialized while appContext is null.
        initialized = true;
        appContext = context.getApplicationContext();
        prefs = new MetaDataStore(context);

        // Failures here are only logged, so the SDK stays marked initialized even when scheduling
        // fails.
        try {
            ContextHolderProvider.getHolder(context.getApplicationContext());

            if (isReportingEnabled()) {
                schedule(context.getApplicationContext());
            }
        } catch (Exception e) {
            MetricsHelper.logException(e);
        }
    }

    private static void reportAppStart(final Context context) {
        // Runs off the caller's thread; the app_start event is collected only when the process
        // importance reads as foreground at that moment.
        new Thread() {
            @Override
            public void run() {
                ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(myProcess);
                boolean isForeground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

                if (isForeground) {
                    EventsCollector.collect(context, "app_start");
                }
            }
        }.start();
    }

    private static void sendForcedReport(final Context context) {
        try {
            if (!isForcedReportDue(context)) {
                DebugLogger.debug("TeltaTix", "Forced reporting not needed");
                return;
            }
            DebugLogger.debug("TeltaTix", "Sending forced report");

            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            boolean isForeground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            // Only a foreground app starts the SendingService with the forced flag; in the
            // background the same forced report is sent on a plain thread, since Android 8 and
            // later reject startService from background apps.
            if (isForeground) {
                DebugLogger.debug("TeltaTix", "Sending forced report in foreground");
                Intent serviceIntent = new Intent(context, SendingService.class);
                serviceIntent.setAction("com.teltatix.sdk.SENDING_SERVICE_ACTION");
                serviceIntent.putExtra("com.teltatix.sdk.FORCED_REPORTING", true);
                context.startService(serviceIntent);
            } else {
                DebugLogger.debug("TeltaTix", "Sending forced report in background");
                new Thread() {
                    @Override
                    public void run() {
                        SendingHelper.sendReportIfEnabled(context, true);
                    }
                }.start();
            }
        } catch (Exception e) {
            MetricsHelper.logException(e);
        }
    }

    private static boolean isForcedReportDue(Context context) {
        long lastReportTimestamp = AppPreferences.ReportPreferences.getReportTimestamp(context);
        long frequency = SdkSettings.getFrequencyForcedReporting(context);
        // Example: a last report at 1,000,000 ms with a forced-reporting frequency of 3,600,000 ms
        // makes a report due once the clock passes 4,600,000 ms.
        return frequency + lastReportTimestamp < System.currentTimeMillis();
    }

    public synchronized static void verify() throws PackageManager.NameNotFoundException {
        // Uses the stored application context, which is null before initialize and after stop.
        IntegrationChecker integrationChecker = new IntegrationChecker(appContext);
        integrationChecker.runChecks();
    }

    public static void schedule(Context context) {
        // A no-op until initialize has run, so setReportingEnabled(context, true) before start
        // only stores the flag and the jobs are created later by initialize.
        if (!initialized) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both jobs skip rescheduling when an equivalent job is already pending, so calling
            // schedule repeatedly does not restart their intervals.
            reportingJob = new ReportingJob(SdkSettings.getFrequencyReporting(context));
            reportingJob.schedule(context);

            wifiScanJob = new WifiScanJob(SdkSettings.getFrequencyCollectingWifiScanOreo(context));
            wifiScanJob.schedule(context);
        } else {
            alarmTask = new AlarmScheduleTask(SdkSettings.getFrequencyCollecting(context));
            alarmTask.cancelAlarm(context);

            // reporting every [intervalMillis] mseconds
            Intent intent = new Intent(null, Uri.parse("request_code:" + 111), context, ScheduledTaskReceiver.class);
            intent.putExtra("request_code", 111);
            // The data URI and request code 111 give this broadcast a fixed identity, and
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with that identity, updating
            // its extras instead of creating another.
            alarmTask.alarmIntent = PendingIntent.getBroadcast(context, 111, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            long intervalMillis = DEBUG_MODE ? Config.DEBUG_FREQUENCY_COLLECTING.getMillis() : alarmTask.intervalMillis;
            alarmTask.scheduleRepeating(context, intervalMillis);
        }
    }

    public static void cancelScheduledJobs(Context context) {
        // Each branch runs only if schedule created that task in this process, since the fields
        // start null.
        if (alarmTask != null) {
            alarmTask.cancelAlarm(context);
            alarmTask = null;
        }

        if (reportingJob != null) {
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // 21571 and 12738 are the IDs returned by ReportingJob.getJobId and
            // WifiScanJob.getJobId and must stay in step with them.
            if (jobScheduler != null) jobScheduler.cancel(21571);
            reportingJob = null;
        }

        if (wifiScanJob != null) {
            JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) jobScheduler.cancel(12738);
            wifiScanJob = null;
        }
    }

    public synchronized static void start(final Context context, String host, String apiKey) {
        if (context == null) throw new InitializationException("Context must not be null");
        if (apiKey == null || apiKey.isEmpty())
            throw new InitializationException("API Key must not be null or empty");
        if (host == null || host.isEmpty())
            throw new InitializationException("Host must not be null or empty");

        // Only one trailing slash is removed, so "api.host/" is stored as "api.host" and
        // "api.host//" as "api.host/".
        if (host.endsWith("/")) host = host.substring(0, host.length()-1);
        AppPreferences.ConnectionPreferences.setApiKey(context, apiKey);
        AppPreferences.ConnectionPreferences.setHost(context, host);
        // Key and host are stored first because initialize may schedule reporting work right away.
        initialize(context);
        Log.i("TeltaTix", "SDK started successfully!");
        DebugLogger.info(context, "SDK started successfully!");

        // Neither call throws: the app-start check runs on its own thread and sendForcedReport
        // logs its own failures.
        reportAppStart(context);
        sendForcedReport(context);
    }

    public synchronized static void stop(Context context) {
        // Disabling first cancels the scheduled work and, if reporting was on, clears the opt-out
        // acknowledgment, so optOut below finds an opt-out pending and sends it.
        setReportingEnabled(context, false);
        // After this, every call that goes through checkInitialized throws until initialize runs
        // again.
        appContext = null;
        prefs = null;
        initialized = false;
        optOut(context);
        Log.i("TeltaTix", "SDK stopped successfully!");
    }

    private static boolean isOptOutPending(Context context) {
        return !AppPreferences.isOptOutAcknowledged(context);
    }

    public synchronized static void putMeta(String name, String value) throws MetaDataException {
        checkInitialized();
        prefs.put(name, value);
    }

    public synchronized static void clearAllMeta() {
        checkInitialized();
        prefs.clear();
    }

    public synchronized static boolean isReportingEnabled() {
        checkInitialized();
        return isReportingEnabled(appContext);
    }

    public synchronized static boolean isReportingEnabled(Context context) {
        return AppPreferences.isEnabled(context);
    }

    public synchronized static void setReportingEnabled(boolean enabled) {
        checkInitialized();
        setReportingEnabled(appContext, enabled);
    }

    public synchronized static void setReportingEnabled(Context context, boolean enabled) {
        // Read before the write so an enabled-to-disabled transition can be detected. Example:
        // true then false clears the acknowledgment and makes the next optOut run; false then
        // false leaves it unchanged, so a repeated disable does not queue another opt-out.
        boolean previouslyEnabled = AppPreferences.isEnabled(context);
        AppPreferences.setEnabled(context, enabled);
        if (enabled) {
            // assume new opt-in when enabled
            AppPreferences.setOptOutAcknowledged(context, true);
            schedule(context);
        } else {
            if (previouslyEnabled) {
                // if transitioning from enabled to disabled
                // reset and assume opt-out is not acknowledged
                AppPreferences.setOptOutAcknowledged(context, false);
            }
            cancelScheduledJobs(context);
        }
    }

    public synchronized static boolean isAnonymousReportingEnabled() {
        checkInitialized();
        // Goes through SdkSettings, where a stored IS_ANONYMOUS_ENABLED setting takes precedence
        // over the value written by setAnonymousReportingEnabled.
        return SdkSettings.isReportingAnonymousEnabled(appContext);
    }

    public synchronized static void setAnonymousReportingEnabled(boolean enabled) {
        checkInitialized();
        AppPreferences.ReportPreferences.setAnonymousEnabled(appContext, enabled);
    }

    public synchronized static boolean isGeofencingEnabled() {
        checkInitialized();
        return AppPreferences.GeofencePreferences.isGeofencingEnabled(appContext);
    }

    public synchronized static void setGeofencingEnabled(boolean enabled) {
        checkInitialized();
        AppPreferences.GeofencePreferences.setGeofencingEnabled(appContext, enabled);
    }

    public synchronized static void getUserAdId(final UserIdCallback userCallback) {
        checkInitialized();
        // The callback runs on a new worker thread, not the caller's, and is skipped when null;
        // the advertising ID lookup uses whatever getContext returns when the thread runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (userCallback != null)
                    userCallback.onResult(MetricsHelper.getAdvertisingId(getContext()));
            }
        }).start();
    }

    public synchronized static Map<String, ?> getAllMeta() {
        checkInitialized();
        return prefs.getAll();
    }

    private static void checkInitialized() {
        if (appContext == null) throw new InitializationException();
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Adds or updates an open Wi-Fi configuration for the given SSID and saves it.
     */
    public static boolean autoConnectToWifi(String wifiSSID) {
        // The built configuration uses open security, with no password set.
        WifiConfiguration wifiConfig = new WifiConfigurationBuilder()
                .setSsid(wifiSSID)
                .setSecurityMode(WifiConfigurationBuilder.SecurityMode.OPEN)
                .build();

        return autoConnectToWifi(wifiConfig);
    }

    /**
     * Adds or updates the given Wi-Fi configuration and saves it.
     */
    public static boolean autoConnectToWifi(WifiConfiguration wifiConfig) {
        checkInitialized();
        Context context = appContext;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // checking whether Wi-Fi state may be read and changed
        boolean canAccessWifiState = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean canChangeWifiState = context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasWifiPermissions = canAccessWifiState && canChangeWifiState;

        // Returns false without touching any network when either permission is missing, the Wi-Fi
        // service is unavailable or no configuration is given.
        if (!hasWifiPermissions || wifiManager == null
                || wifiConfig == null)
            return false;

        String wifiSSID = wifiConfig.SSID;

        // first, check if it already exist
        WifiConfiguration existingConfig = null;
        // A null list is treated as having no match, so the network is added.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration configuredNetwork : configuredNetworks) {
                // The first case-sensitive exact SSID match wins.
                if (configuredNetwork.SSID.equals(wifiSSID)) {
                    existingConfig = configuredNetwork;
                    break;
                }
            }
        }

        // we either need to add or update depending on existence
        int netId;
        if (existingConfig != null) {
            // Copying the existing networkId makes updateNetwork change that entry rather than
            // creating a duplicate.
            wifiConfig.networkId = existingConfig.networkId;
            netId = wifiManager.updateNetwork(wifiConfig);
        } else {
            netId = wifiManager.addNetwork(wifiConfig);
        }

        // Both addNetwork and updateNetwork return -1 on failure, and the short-circuit means
        // saveConfiguration runs only after a successful add or update.
        return netId >= 0 && wifiManager.saveConfiguration();
    }

    public static void optOut(Context context) {
        try {
            // Continues only after an enabled-to-disabled transition has left the acknowledgment
            // false; enabling sets it true again.
            if (!isOptOutPending(context)) {
                return;
            }
            Log.d("TeltaTix", "Running opt-out");
            // Android 8 and later hand the opt-out to a scheduled job through OptOutHandler
            // instead of starting a service; older versions start SendingService with the opt-out
            // action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                new OptOutHandler().schedule(context);
            } else {
                Intent serviceIntent = new Intent(context, SendingService.class);
                serviceIntent.setAction("com.teltatix.sdk.SENDING_SERVICE_OPT_OUT_ACTION");
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            MetricsHelper.logException(e);
        }
    }
}

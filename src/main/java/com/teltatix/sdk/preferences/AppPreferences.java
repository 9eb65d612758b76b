/*
 * Reads and writes the SDK's internal state in a single private SharedPreferences file, with
 * nested classes grouping the keys for reports, server settings, connection, geofencing, WiFi
 * scans and scheduling. Every accessor opens the file through getPreferences, so all groups share
 * one key space. Settings copied from a map get a "settings." prefix to keep them apart from the
 * fixed keys. Writes use either apply, which saves in the background, or commit, which writes
 * synchronously and returns success; only setOptOutAcknowledged passes that result to its caller.
 */
package com.teltatix.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltatix.sdk.scheduling.SchedulePeriod;

import sdk.support.MetricsHelper;

import java.util.Map;

public class AppPreferences {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.teltatix.internal", Context.MODE_PRIVATE);
    }

    /**
     * Zero means reporting has never been enabled. setEnabled stores a timestamp the first time it
     * is switched on.
     */
    public static long getFirstEnablingTime(Context context) {
        return getPreferences(context).getLong("firstEnablingTime", 0);
    }

    public static void setEnabled(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("isEnabled", isEnabled);
        // Read from the stored file rather than the pending editor, so it reflects the state
        // before this call.
        long firstEnablingTime = getFirstEnablingTime(context);

        // The timestamp is written once: later enable calls keep the first value, and disabling
        // does not clear it. For example, enabling at 1000 and again at 5000 keeps 1000.
        if (isEnabled && firstEnablingTime == 0) {
            editor.putLong("firstEnablingTime", System.currentTimeMillis());
        }
        // The flag and the optional first-enabling time are saved together in one apply.
        editor.apply();
    }

    /**
     * Returns the result of commit, which is true when the value reached storage.
     */
    public static boolean setOptOutAcknowledged(Context context, boolean isAcknowledged) {
        return getPreferences(context).edit().putBoolean("optOutAcknowledged", isAcknowledged).commit();
    }

    public static boolean isEnabled(Context context) {
        return getPreferences(context).getBoolean("isEnabled", false);
    }

    public static boolean isOptOutAcknowledged(Context context) {
        // Defaults to true, so a user with no stored choice counts as acknowledged.
        return getPreferences(context).getBoolean("optOutAcknowledged", true);
    }
    
    public static class ReportPreferences {
        public static long getReportTimestamp(Context context) {
            return getPreferences(context).getLong("reportTimestamp", 0);
        }
        
        public static void setReportTimestamp(Context context, long timestamp) {
            getPreferences(context).edit().putLong("reportTimestamp", timestamp).commit();
        }

        public static void setLastReportAttempt(Context context, long timestamp) {
            getPreferences(context).edit().putLong("lastReportAttempt", timestamp).commit();
        }

        public static long getLastReportAttempt(Context context) {
            return getPreferences(context).getLong("lastReportAttempt", 0);
        }

        public static boolean isAnonymousEnabled(Context context) {
            return getPreferences(context).getBoolean("isAnonymousEnabled", true);
        }

        public static void setAnonymousEnabled(Context context, boolean isAnonymousEnabled) {
            getPreferences(context).edit().putBoolean("isAnonymousEnabled", isAnonymousEnabled).commit();
        }

        /**
         * Gets the current reporting backoff.
         *
         * @param ctx the context
         * @return the reporting backoff in milliseconds
         */
        public static long getReportingBackoff(Context ctx) {
            // Zero, the default, means no backoff is in effect.
            return getPreferences(ctx).getLong("reportingBackoff", 0);
        }

        /**
         * Increases the reporting backoff to the next period, or resets it after the longest one.
         *
         * @param context the context
         */
        public static void increaseReportingBackoff(Context context) {
            SchedulePeriod period;
            // Example trace: 0 becomes five minutes, then fifteen minutes, then one hour. The next
            // call finds the hour value, matches no branch and resets to 0. Any stored value other
            // than 0, five minutes or fifteen minutes also resets.
            long backoff = getReportingBackoff(context);

            if (backoff == 0) {
                period = SchedulePeriod.FIVE_MINUTES;
            } else if (backoff == SchedulePeriod.FIVE_MINUTES.getMillis()) {
                period = SchedulePeriod.FIFTEEN_MINUTES;
            } else if (backoff == SchedulePeriod.FIFTEEN_MINUTES.getMillis()) {
                period = SchedulePeriod.HOUR;
            } else {
                period = null;
                resetReportingBackoff(context);
            }
            // period is null only on the reset path, which has already written 0.
            if (period != null) {
                setReportingBackoff(context, period.getMillis());
            }
        }

        /**
         * Being private, it limits the stored backoff to the ladder values in
         * increaseReportingBackoff or 0.
         */
        private static void setReportingBackoff(Context ctx, long backoffMillis) {
            getPreferences(ctx).edit().putLong("reportingBackoff", backoffMillis).commit();
        }

        /**
         * Reset the backoff used when sending reports to the server.
         *
         * @param ctx the context
         */
        public static void resetReportingBackoff(Context ctx) {
            setReportingBackoff(ctx, 0L);
        }
    }

    public static class SettingsPreferences {
        /**
         * Stores each map entry under "settings." plus its key, and saves all entries in one apply
         * at the end. Integer, Long, Boolean and String values are kept as they are, Double and
         * Float become float, and any other type, including null, is skipped silently. An entry
         * that throws is logged and the loop continues. For example, "interval" with 15L is stored
         * as a long under "settings.interval".
         */
        public static void putSettings(Context context, Map<String, Object> settings) {
            SharedPreferences.Editor editor = getPreferences(context).edit();

            for (Map.Entry<String, Object> setting : settings.entrySet()) {
                try {
                    String key = "settings." + setting.getKey();

                    if (setting.getValue() instanceof Integer) {
                        editor.putInt(key, (Integer) setting.getValue());
                    } else if (setting.getValue() instanceof Long) {
                        editor.putLong(key, (Long) setting.getValue());
                    } else if (setting.getValue() instanceof Double) {
                        // SharedPreferences has no double type, so the value is narrowed to float
                        // and loses digits beyond float precision.
                        editor.putFloat(key, ((Double) setting.getValue()).floatValue());
                    } else if (setting.getValue() instanceof Float) {
                        editor.putFloat(key, ((Float) setting.getValue()));
                    } else if (setting.getValue() instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) setting.getValue());
                    } else if (setting.getValue() instanceof String) {
                        editor.putString(key, (String) setting.getValue());
                    }
                } catch (Exception e) {
                    MetricsHelper.logException(e);
                }
            }

            editor.apply();
        }

        public static void putSetting(Context context, String key, boolean value) {
            getPreferences(context).edit().putBoolean("settings." + key, value).apply();
        }

        /**
         * Lets callers tell a stored false from the default false returned by getBooleanSetting.
         */
        public static boolean hasSetting(Context context, String key) {
            return getPreferences(context).contains("settings." + key);
        }

        public static boolean getBooleanSetting(Context context, String key) {
            return getPreferences(context).getBoolean("settings." + key, false);
        }

        /**
         * Long.MIN_VALUE marks a missing setting. The value must have been stored as a Long:
         * getLong throws ClassCastException when the key holds an int stored from an Integer.
         */
        public static long getLongSetting(Context context, String key) {
            return getPreferences(context).getLong("settings." + key, Long.MIN_VALUE);
        }
    }

    public static class ConnectionPreferences {
        public static String getHost(Context ctx) {
            // Returns an empty string when no host has been stored, and getApiKey below works the
            // same way.
            return getPreferences(ctx).getString("host", "");
        }

        public static void setHost(Context ctx, String host) {
            getPreferences(ctx).edit().putString("host", host).apply();
        }

        public static String getApiKey(Context ctx) {
            return getPreferences(ctx).getString("apiKey", "");
        }

        public static void setApiKey(Context ctx, String apiKey) {
            getPreferences(ctx).edit().putString("apiKey", apiKey).apply();
        }

        public static boolean isFirstReportSent(Context ctx) {
            return getPreferences(ctx).getBoolean("isFirstReportSent", false);
        }

        public static void setFirstReportSent(Context ctx, boolean isSent) {
            getPreferences(ctx).edit().putBoolean("isFirstReportSent", isSent).commit();
        }
    }

    public static class GeofencePreferences {
        public static void setGeofencingEnabled(Context ctx, boolean isGeofencingEnabled) {
            getPreferences(ctx).edit().putBoolean("geofencingEnabled", isGeofencingEnabled).commit();
        }

        public static boolean isGeofencingEnabled(Context ctx) {
            return getPreferences(ctx).getBoolean("geofencingEnabled", false);
        }

    }

    public static class WifiScanPreferences {
        public static long getLastWifiScanTime(Context ctx) {
            // Zero when no scan time has been recorded.
            return getPreferences(ctx).getLong("lastWifiScanResultsCollectingTime", 0);
        }

        public static void setLastWifiScanTime(Context ctx, long lastWifiScanResultsCollectingTime) {
            getPreferences(ctx).edit().putLong("lastWifiScanResultsCollectingTime",
                    lastWifiScanResultsCollectingTime).commit();
        }

        public static void setCollectingInstalledApps(Context ctx,
                                                      boolean collectingInstalledApps) {
            getPreferences(ctx).edit().putBoolean("collectingInstalledApps",
                    collectingInstalledApps).commit();
        }
    }

    public static class SchedulingPreferences {
        public static void setSchedulingDisabledTime(Context ctx,
                                                     final long schedulingDisabledTime) {
            getPreferences(ctx).edit().putLong("schedulingDisabledTime",
                    schedulingDisabledTime).commit();
        }

        /**
         * Makes three separate commits: it sets the flag, resets the disabled time to 0 and zeroes
         * the error counter. Each write stands alone, so the three are not saved as a unit.
         */
        public static void enableScheduling(Context ctx) {
            AppPreferences.getPreferences(ctx).edit().putBoolean("isSchedulingEnabled", true).commit();
            setSchedulingDisabledTime(ctx, 0L);
            clearErrorOccurrence(ctx);
        }

        public static void setLastAlarmRtcTime(Context ctx, final long lastAlarmRtcTimeMillis) {
            getPreferences(ctx).edit().putLong("lastAlarmRtcTimeMillis",
                    lastAlarmRtcTimeMillis).commit();
        }

        public static long getLastAlarmRtcTime(Context ctx) {
            return getPreferences(ctx).getLong("lastAlarmRtcTimeMillis", 0L);
        }

        public static long getSchedulingDisabledTime(Context ctx) {
            return getPreferences(ctx).getLong("schedulingDisabledTime", 0L);
        }

        public static void clearErrorOccurrence(Context ctx) {
            getPreferences(ctx).edit().putInt("errorWhileCollectingOccurrence", 0).commit();
        }

        public static boolean isSchedulingEnabled(Context ctx) {
            // Defaults to true when the flag has never been stored.
            return getPreferences(ctx).getBoolean("isSchedulingEnabled", true);
        }
    }

}

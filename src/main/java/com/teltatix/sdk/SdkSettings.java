/*
 * Resolves each SDK setting in two steps: a value stored in the settings preferences wins, and
 * otherwise a public static field of Config with the same name supplies the default, read by
 * reflection. Long settings accept Config fields typed long or SchedulePeriod, the latter
 * converted through getMillis; boolean settings accept only boolean fields. Every public getter
 * that goes through these helpers catches any lookup failure, logs it through MetricsHelper and
 * returns -1 for long values or false for flags, so callers get those values instead of an
 * exception. The anonymous-reporting flag is resolved differently: its fallback is the report
 * preferences, not Config.
 */
package com.teltatix.sdk;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;

import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.scheduling.SchedulePeriod;
import sdk.support.MetricsHelper;

/**
 * Reads SDK settings from stored preferences, falling back to the defaults in {@link Config}.
 */
public class SdkSettings {

    /**
     * Pairs every setting key that the getters below pass as a string with the primitive type of
     * its value: long for the frequencies and bucket sizes, boolean for the flags.
     */
    public static class SettingTypes {
        public static final Class FREQUENCY_COLLECTING = long.class;
        public static final Class FREQUENCY_COLLECTING_LOLLIPOP = long.class;
        public static final Class FREQUENCY_COLLECTING_TRANSFER = long.class;
        public static final Class FREQUENCY_COLLECTING_WIFI_SCAN_OREO = long.class;
        public static final Class FREQUENCY_STARTING_WIFI_SCAN = long.class;
        public static final Class FREQUENCY_REPORTING = long.class;
        public static final Class FREQUENCY_FORCED_REPORTING = long.class;
        public static final Class BEST_WIFI_SCAN_BUCKET_MILLIS = long.class;
        public static final Class BEST_CONNECTED_WIFI_BUCKET_MILLIS = long.class;
        public static final Class EVENTS_BUCKET_MILLIS = long.class;
        public static final Class IS_ANONYMOUS_ENABLED = boolean.class;
        public static final Class USE_PUBLIC_KEY_PINNING = boolean.class;
        public static final Class USE_GOOGLE_MOBILE_SERVICES = boolean.class;
        public static final Class USE_HUAWEI_MOBILE_SERVICES = boolean.class;
    }

    private static long getLongSetting(Context context, String settingName)
            throws IllegalAccessException, NoSuchFieldException {
        // Long.MIN_VALUE is treated as the marker for "not stored", so a stored value of exactly
        // Long.MIN_VALUE cannot be told apart from absence and falls through to the Config
        // default.
        long settingsValue = AppPreferences.SettingsPreferences.getLongSetting(context, settingName);
        if (settingsValue != Long.MIN_VALUE) {
            return settingsValue;
        }

        return getLongConfig(settingName);
    }

    private static long getLongConfig(String settingName) throws NoSuchFieldException, IllegalAccessException {
        // getField finds only public fields; an unknown name throws NoSuchFieldException, which
        // the public getters catch and turn into -1.
        Field settingField = Config.class.getField(settingName);
        boolean isLong = settingField.getType() == long.class;

        if (isLong) {
            // The null receiver reads the field as static; an instance field here would throw
            // NullPointerException, which is also caught by the callers.
            return settingField.getLong(null);
        }

        boolean isPeriod = settingField.getType() == SchedulePeriod.class;

        if (isPeriod) {
            SchedulePeriod schedulePeriod = (SchedulePeriod) settingField.get(null);
            // Converting the SchedulePeriod to a long lets the caller handle both Config field
            // types the same way.
            return schedulePeriod.getMillis();
        }

        // Any other field type is reported as a missing field, so callers see one exception type
        // for both failures.
        throw new NoSuchFieldException("Field has unsupported type");
    }

    private static boolean getBooleanSetting(Context context, String settingName)
            throws IllegalAccessException, NoSuchFieldException {
        // Booleans have no spare sentinel value, so presence is checked explicitly before reading;
        // a stored false therefore still overrides a true default.
        boolean hasSetting = AppPreferences.SettingsPreferences.hasSetting(context, settingName);
        return hasSetting ?
                AppPreferences.SettingsPreferences.getBooleanSetting(context, settingName) :
                getBooleanConfig(settingName);
    }

    private static boolean getBooleanConfig(String settingName) throws IllegalAccessException, NoSuchFieldException {
        Field settingField = Config.class.getField(settingName);
        boolean isBoolean = settingField.getType() == boolean.class;

        if (isBoolean) {
            return settingField.getBoolean(null);
        }

        throw new NoSuchFieldException("Field has unsupported type");
    }

    public static long getFrequencyCollecting(Context context) {
        // on >= .LOLLIPOP use FrequencyCollectingLollipop
        String settingName = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                "FREQUENCY_COLLECTING" : "FREQUENCY_COLLECTING_LOLLIPOP";
        // Example: on an API 21 or later device the key is FREQUENCY_COLLECTING_LOLLIPOP; with
        // nothing stored it resolves to Config.FREQUENCY_COLLECTING_LOLLIPOP, and if that field
        // could not be read the result is -1.
        try {
            // TeltaTix uses this value as the repeating alarm interval below Android 8.
            return getLongSetting(context, settingName);
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return -1;
    }

    public static long getFrequencyCollectingTransfer(Context context) {
        try {
            return getLongSetting(context, "FREQUENCY_COLLECTING_TRANSFER");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return -1;
    }

    public static long getFrequencyCollectingWifiScanOreo(Context context) {
        try {
            // TeltaTix uses this as the Wi-Fi scan job period on Android 8 and later.
            return getLongSetting(context, "FREQUENCY_COLLECTING_WIFI_SCAN_OREO");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return -1;
    }

    public static long getFrequencyStartingWifiScan(Context context) {
        try {
            return getLongSetting(context, "FREQUENCY_STARTING_WIFI_SCAN");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return -1;
    }

    public static long getFrequencyReporting(Context context) {
        try {
            // TeltaTix uses this as the reporting job period on Android 8 and later.
            return getLongSetting(context, "FREQUENCY_REPORTING");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return -1;
    }

    public static long getFrequencyForcedReporting(Context context) {
        try {
            // TeltaTix adds this to the last report timestamp to decide whether a forced report is
            // due at start.
            return getLongSetting(context, "FREQUENCY_FORCED_REPORTING");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return -1;
    }

    public static long getBestWifiScanBucketMillis(Context context) {
        try {
            return getLongSetting(context, "BEST_WIFI_SCAN_BUCKET_MILLIS");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return -1;
    }

    public static long getBestConnectedWifiBucketMillis(Context context) {
        try {
            return getLongSetting(context, "BEST_CONNECTED_WIFI_BUCKET_MILLIS");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return -1;
    }

    public static long getEventsBucketMillis(Context context) {
        try {
            return getLongSetting(context, "EVENTS_BUCKET_MILLIS");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return -1;
    }

    public static boolean isReportingAnonymousEnabled(Context context) {
        boolean hasBooleanSetting = AppPreferences.SettingsPreferences.
                hasSetting(context, "IS_ANONYMOUS_ENABLED");
        // With no stored setting, the fallback is the anonymous flag in the report preferences,
        // which TeltaTix.setAnonymousReportingEnabled writes, rather than Config; no exception is
        // caught here.
        return hasBooleanSetting
                ? AppPreferences.SettingsPreferences.getBooleanSetting(context, "IS_ANONYMOUS_ENABLED")
                : AppPreferences.ReportPreferences.isAnonymousEnabled(context);
    }

    public static void setUseGoogleMobileServices(Context context,
                                                  boolean useGoogleMobileServices
    ) {
        // Writes the stored override that shouldUseGoogleMobileServices reads first, so from then
        // on it takes precedence over the Config default.
        AppPreferences.SettingsPreferences.putSetting(
                context,
                "USE_GOOGLE_MOBILE_SERVICES",
                useGoogleMobileServices
        );
    }

    public static boolean shouldUseGoogleMobileServices(Context context) {
        try {
            return getBooleanSetting(context, "USE_GOOGLE_MOBILE_SERVICES");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return false;
    }

    public static boolean shouldUseHuaweiMobileServices(Context context) {
        try {
            return getBooleanSetting(context, "USE_HUAWEI_MOBILE_SERVICES");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return false;
    }

    public static boolean shouldUsePublicKeyPinning(Context context) {
        try {
            return getBooleanSetting(context, "USE_PUBLIC_KEY_PINNING");
        } catch (Exception ex) {
            MetricsHelper.logException(ex);
        }
        return false;
    }
}

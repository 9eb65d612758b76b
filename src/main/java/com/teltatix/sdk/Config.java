package com.teltatix.sdk;

import com.teltatix.sdk.scheduling.SchedulePeriod;

import java.util.Collections;
import java.util.Set;

/**
 * Defaults that SdkSettings reads by reflection when no "settings." value is stored. Each
 * frequency is a SchedulePeriod or a long in milliseconds; periodic jobs need 15 minutes or more.
 */
public class Config {
    public static final SchedulePeriod FREQUENCY_COLLECTING = SchedulePeriod.FIFTEEN_MINUTES;
    public static final SchedulePeriod FREQUENCY_COLLECTING_LOLLIPOP = SchedulePeriod.FIFTEEN_MINUTES;
    public static final SchedulePeriod FREQUENCY_COLLECTING_TRANSFER = SchedulePeriod.HOUR;
    public static final SchedulePeriod FREQUENCY_COLLECTING_WIFI_SCAN_OREO = SchedulePeriod.FIFTEEN_MINUTES;
    public static final SchedulePeriod FREQUENCY_STARTING_WIFI_SCAN = SchedulePeriod.FIFTEEN_MINUTES;
    public static final SchedulePeriod FREQUENCY_REPORTING = SchedulePeriod.TWO_HOURS;
    public static final SchedulePeriod FREQUENCY_FORCED_REPORTING = SchedulePeriod.DAY;
    public static final long BEST_WIFI_SCAN_BUCKET_MILLIS = 5 * 60 * 1000L;
    public static final long BEST_CONNECTED_WIFI_BUCKET_MILLIS = 5 * 60 * 1000L;
    public static final long EVENTS_BUCKET_MILLIS = 5 * 60 * 1000L;

    public static final boolean USE_PUBLIC_KEY_PINNING = false;
    public static final boolean USE_GOOGLE_MOBILE_SERVICES = true;
    public static final boolean USE_HUAWEI_MOBILE_SERVICES = false;

    /** Alarm period below Android 8.0 while TeltaTix.DEBUG_MODE is on. */
    public static final SchedulePeriod DEBUG_FREQUENCY_COLLECTING = SchedulePeriod.FIVE_MINUTES;

    /** Base64 SHA-256 digests of the report server's accepted public keys. */
    public static final Set<String> HTTPS_PUBLIC_KEY_PINS = Collections.emptySet();
}

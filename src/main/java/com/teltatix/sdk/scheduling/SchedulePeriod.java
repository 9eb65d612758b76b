/*
 * Fixed scheduling intervals, each given in minutes and converted once into milliseconds when the
 * constant is built, so DAY's 1440 minutes become 86,400,000.
 */
package com.teltatix.sdk.scheduling;

public enum SchedulePeriod {
    DAY(1440),
    HALF_DAY(720),
    TWO_HOURS(120),
    HOUR(60),
    HALF_HOUR(30),
    FIFTEEN_MINUTES(15),
    TEN_MINUTES(10),
    FIVE_MINUTES(5);

    private long millis;

    SchedulePeriod(int minutes) {
        millis = toMillis(minutes);
    }

    private long toMillis(int minutes) {
        return minutes * 60 * 1000;
    }

    public long getMillis() {
        return millis;
    }
}

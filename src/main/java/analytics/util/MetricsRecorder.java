/*
 * Keeps per-metric counters in the key-value metadata store, keyed by the metric's integer id as
 * decimal text. Each recording reads the previous value, takes the count from its first
 * semicolon-separated field, adds one, and writes back the count with the current time in
 * milliseconds. recordEvent also appends a text capped at 300 characters. Both methods use the
 * same keys, so a count and an event recorded under one id advance a single counter.
 */
package analytics.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.teltatix.sdk.preferences.MetaDataException;
import com.teltatix.sdk.preferences.MetaDataStore;

import sdk.support.MetricsHelper;

public class MetricsRecorder {

    /**
     * An id of 42 gives the key "42", formatted with the default locale.
     */
    public static String formatKey(int name) {
        return String.format("%d", name);
    }

    @SuppressLint("DefaultLocale")
    public static void recordCount(Context context, int name) {
        MetaDataStore metaDataStore = new MetaDataStore(context);

        String key = MetricsRecorder.formatKey(name);
        String value = metaDataStore.get(key);

        // A missing entry starts at 1, and a stored "4;123" becomes "5;<now>". If the first field
        // is not an integer, NumberFormatException propagates out of the method.
        int count = 1;
        if (value != null) {
            String[] parts = value.split(";");
            count = Integer.parseInt(parts[0]);
            count += 1;
        }

        long timestamp = System.currentTimeMillis();
        value = String.format("%d;%d", count, timestamp);
        try {
            metaDataStore.put(key, value);
        } catch (MetaDataException e) {
            MetricsHelper.logException(e);
        }
    }

    @SuppressLint("DefaultLocale")
    public static void recordEvent(Context context, int name, String event) {
        MetaDataStore metaDataStore = new MetaDataStore(context);

        String key = MetricsRecorder.formatKey(name);
        String value = metaDataStore.get(key);

        int count = 1;
        if (value != null) {
            // Only the first field is read back, so semicolons inside a stored event text do not
            // affect the count.
            String[] parts = value.split(";");
            count = Integer.parseInt(parts[0]);
            count += 1;
        }

        long timestamp = System.currentTimeMillis();

        String eventTruncated = event;
        int eventMaxLength = 300;
        // Text longer than 300 characters keeps only its first 300 characters.
        if (eventTruncated.length() > eventMaxLength) {
            eventTruncated = eventTruncated.substring(0, eventMaxLength);
        }

        value = String.format("%d;%d;%s", count, timestamp, eventTruncated);
        try {
            metaDataStore.put(key, value);
        } catch (MetaDataException e) {
            MetricsHelper.logException(e);
        }
    }

    public static class Entry {}
}

package collectors;

import android.content.ContentValues;
import android.content.Context;

import storage.CollectedData;

import sdk.support.MetricsHelper;

public class EventsCollector {

    /**
     * Records a named event, such as "app_start", with the current time.
     */
    public static void collect(Context context, String name) {
        try {
            ContentValues row = CollectedData.newRow(null);
            row.put("name", name);
            CollectedData.insert(context, CollectedData.EVENTS, row);
        } catch (Exception e) {
            MetricsHelper.logException(e);
        }
    }
}

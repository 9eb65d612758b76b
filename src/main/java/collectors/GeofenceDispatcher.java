package collectors;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import storage.CollectedData;

import sdk.support.MetricsHelper;

public class GeofenceDispatcher {

    /** The transition type the geofencing service puts on the PendingIntent it fires. */
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";

    /** The location that triggered the transition. */
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    /**
     * Records the transition the intent carries, with its triggering location; an intent without
     * a transition records nothing.
     */
    public static void dispatch(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) return;
        try {
            ContentValues row = CollectedData.newRow(intent.<Location>getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
            row.put("transition", intent.getIntExtra(EXTRA_TRANSITION, -1));
            CollectedData.insert(context, CollectedData.GEOFENCE_TRANSITIONS, row);
        } catch (Exception e) {
            MetricsHelper.logException(e);
        }
    }
}

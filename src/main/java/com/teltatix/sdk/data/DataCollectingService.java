package com.teltatix.sdk.data;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.teltatix.sdk.TeltaTix;
import com.teltatix.sdk.util.DebugLogger;
import com.teltatix.sdk.util.WakefulBroadcastReceiver;

import analytics.util.MetricsRecorder;

import location.LocationProvider;

import collectors.EventsCollector;
import collectors.GeofenceDispatcher;
import collectors.WifiInfoCollector;
import collectors.WifiScanCollector;

import sdk.support.MetricsHelper;

/**
 * Service for collecting device data.
 */
public class DataCollectingService extends IntentService {

    public DataCollectingService() {
        super("DataCollectingService");
    }

    @Override
    public void onHandleIntent(final Intent intent) {

        boolean isCollectingWifiScanResults = false;
        // The application context is used because the location callback may run after
        // onHandleIntent returns. IntentService stops itself once this method returns.
        final Context ctx = getApplicationContext();

        try {
            // Only counted and logged. The finally block skips completeWakefulIntent(intent)
            // because there is no intent.
            if (intent == null) {
                MetricsRecorder.recordCount(ctx, 6102);
                DebugLogger.error(ctx, "DataCollectingService - Intent is null");
                return;
            }

            DebugLogger.debug(ctx, "DataCollectingService - onHandleIntent - "
                    + intent.getAction());

            if (!TeltaTix.initialized) {
                TeltaTix.initialize(ctx);
            }

            // This return still passes through the finally block, which calls
            // completeWakefulIntent(intent).
            if (!TeltaTix.isReportingEnabled()) {
                return;
            }

            if ("com.teltatix.sdk.COLLECTING_SERVICE_ACTION".equals(intent.getAction())) {
                EventsCollector.collect(ctx, "basic_collecting");
            } else if ("com.teltatix.sdk.COLLECTING_WIFI_SCAN_RESULTS_SERVICE_ACTION".equals(
                    intent.getAction())) {
                EventsCollector.collect(ctx, "wifi_collecting");

                // The wakeful intent is completed by the location callback
                isCollectingWifiScanResults = true;
                // onHandleIntent returns before this callback runs, so the work below is
                // asynchronous to the service.
                LocationProvider.requestLocation(this, new LocationProvider.LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        // The finally block calls completeWakefulIntent(intent) even when collecting
                        // throws. The outer finally skips completeWakefulIntent(intent) for this
                        // action.
                        try {
                            WifiScanCollector.collect(ctx, location);
                            WifiInfoCollector.collect(ctx, location);
                        } catch (Exception e) {
                            MetricsHelper.logException(e);
                        } finally {
                            WakefulBroadcastReceiver.completeWakefulIntent(intent);
                        }
                    }
                });
            } else if ("com.teltatix.sdk.COLLECTING_GEOFENCE_TRANSITIONS_ACTION".equals(
                    intent.getAction())) {
                EventsCollector.collect(ctx, "geofence_collecting");
                GeofenceDispatcher.dispatch(ctx, intent);
            } else {
                DebugLogger.error(ctx, "DataCollectingService - Wrong intent action");
            }
        } catch (Exception e) {
            MetricsHelper.logException(e);
        } finally {
            // Skipped for the WiFi action, so completeWakefulIntent(intent) is called once, from
            // the location callback, not twice.
            if (intent != null && !isCollectingWifiScanResults) {
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }
}

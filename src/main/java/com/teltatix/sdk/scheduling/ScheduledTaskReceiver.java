/*
 * Handles scheduled alarm broadcasts by first initialising the SDK if needed, then stopping early
 * when reporting or scheduling is turned off. Before the scheduling check it runs the weekly
 * report check and stores the alarm time. Only an intent carrying request code 111 does further
 * work, which is starting a Wi-Fi scan once enough time has passed since the last one.
 */
package com.teltatix.sdk.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import analytics.util.MetricsRecorder;
import analytics.util.WifiScanHelper;

import com.teltatix.sdk.TeltaTix;
import com.teltatix.sdk.SdkSettings;
import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.util.DebugLogger;
import com.teltatix.sdk.util.WakefulBroadcastReceiver;

import scheduling.SchedulingHelper;

import sdk.support.MetricsHelper;

public class ScheduledTaskReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.debug(this, "onReceive");
        if (intent == null) {
            // A null intent is counted as a metric and logged, then ignored, because there is no
            // request code to read.
            MetricsRecorder.recordCount(context, 6102);
            DebugLogger.error(context, "ScheduledTaskReceiver - Intent is null");
            return;
        }

        if (!TeltaTix.initialized) {
            TeltaTix.initialize(context);
        }

        if (!TeltaTix.isReportingEnabled()) {
            return;
        }

        SchedulingHelper.checkWeeklyReport(context);

        // The value stored is elapsed time since boot, not wall-clock time, and it is written even
        // when scheduling turns out to be disabled below.
        AppPreferences.SchedulingPreferences.setLastAlarmRtcTime(context, SystemClock.elapsedRealtime());

        if (!SchedulingHelper.checkSchedulingEnabled(context)) {
            return;
        }

        int requestCode = intent.getIntExtra("request_code", 0);

        if (requestCode == 111) {
            DebugLogger.debug(this, "Start DataCollectingService");
            DebugLogger.debug(context, "ScheduledTaskReceiver - Starting data collecting service");

            try {
                long currentTimeMillis = System.currentTimeMillis();
                // Scans only once the configured frequency has passed, e.g. last scan 1,000,000
                // plus frequency 600,000 means no scan until now exceeds 1,600,000; any exception
                // is reported to metrics so the receiver returns normally.
                if (currentTimeMillis > AppPreferences.WifiScanPreferences.getLastWifiScanTime(context)
                        + SdkSettings.getFrequencyStartingWifiScan(context)) {
                    DebugLogger.debug(this, "Start DataCollectingService - manual wifi scan");
                    WifiScanHelper.startWifiScan(context);
                }
            } catch (Exception e) {
                MetricsHelper.logException(e);
            }

        }
    }
}

package com.teltatix.sdk.reporting;

import android.app.IntentService;
import android.content.Intent;

import com.teltatix.sdk.util.WakefulBroadcastReceiver;

import analytics.util.MetricsRecorder;

import optout.OptOutHandler;

/**
 * Sends a report, or below Android 8.0 the opt-out, off the main thread.
 */
public class SendingService extends IntentService {

    public SendingService() {
        super("SendingService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            MetricsRecorder.recordCount(this, 6102);
            return;
        }
        try {
            if ("com.teltatix.sdk.SENDING_SERVICE_OPT_OUT_ACTION".equals(intent.getAction())) {
                OptOutHandler.send(this);
            } else if ("com.teltatix.sdk.SENDING_SERVICE_ACTION".equals(intent.getAction())) {
                SendingHelper.sendReportIfEnabled(this, intent.getBooleanExtra("com.teltatix.sdk.FORCED_REPORTING", false));
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}

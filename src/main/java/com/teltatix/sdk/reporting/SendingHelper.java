package com.teltatix.sdk.reporting;

import android.content.Context;

import com.teltatix.sdk.SdkSettings;
import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.util.DebugLogger;

import app.net.HttpResponse;
import app.net.ReportUploader;

import reporting.collect.ReportBuilder;

import sdk.support.MetricsHelper;

public class SendingHelper {

    /** Reporting is turned off. */
    public static final int REPORTING_DISABLED = 6001;

    /** No host or API key is stored, so the SDK was never started. */
    public static final int NOT_STARTED = 6002;

    /** The backoff after a failed report has not passed yet. */
    public static final int IN_BACKOFF = 6004;

    /** The last report went less than FREQUENCY_REPORTING ago. */
    public static final int REPORTED_RECENTLY = 6005;

    /**
     * Returns 0 when a report may go now, else the code of the first reason it may not.
     */
    public static int checkShouldSend(Context context) {
        if (!AppPreferences.isEnabled(context)) return REPORTING_DISABLED;
        if (AppPreferences.ConnectionPreferences.getHost(context).isEmpty()
                || AppPreferences.ConnectionPreferences.getApiKey(context).isEmpty()) return NOT_STARTED;
        if (isInBackoff(context)) return IN_BACKOFF;
        long nextReport = AppPreferences.ReportPreferences.getReportTimestamp(context)
                + SdkSettings.getFrequencyReporting(context);
        if (nextReport > System.currentTimeMillis()) return REPORTED_RECENTLY;
        return 0;
    }

    private static boolean isInBackoff(Context context) {
        long backoff = AppPreferences.ReportPreferences.getReportingBackoff(context);
        return backoff > 0
                && AppPreferences.ReportPreferences.getLastReportAttempt(context) + backoff > System.currentTimeMillis();
    }

    /**
     * Builds and uploads a report when reporting is on; one that isn't forced waits out the
     * backoff. A 2xx stores the report time, clears what was sent and resets the backoff; a
     * failure keeps the data and steps the backoff. Returns whether the server took the report.
     */
    public static synchronized boolean sendReportIfEnabled(Context context, boolean forced) {
        if (!AppPreferences.isEnabled(context) || (!forced && isInBackoff(context))) return false;

        AppPreferences.ReportPreferences.setLastReportAttempt(context, System.currentTimeMillis());
        try {
            ReportBuilder builder = new ReportBuilder(context);
            builder.fillReport();
            HttpResponse response = new ReportUploader(context).upload(builder.report);
            if (response.statusCode >= 200 && response.statusCode < 300) {
                AppPreferences.ReportPreferences.setReportTimestamp(context, builder.report.time);
                builder.clearReported();
                AppPreferences.ReportPreferences.resetReportingBackoff(context);
                return true;
            }
            DebugLogger.warn(context, "SendingHelper - report refused (" + response.statusCode + ")");
        } catch (Exception e) {
            MetricsHelper.logException(e);
        }
        AppPreferences.ReportPreferences.increaseReportingBackoff(context);
        return false;
    }
}

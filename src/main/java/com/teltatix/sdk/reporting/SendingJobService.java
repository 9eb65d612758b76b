package com.teltatix.sdk.reporting;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import optout.OptOutHandler;

/**
 * Runs the reporting job and the opt-out job off the main thread. A failed opt-out asks to be
 * run again; the periodic report waits for its next period.
 */
@TargetApi(Build.VERSION_CODES.O)
public class SendingJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        final boolean isOptOut = OptOutHandler.JOB_TYPE.equals(params.getExtras().getString("JOB_TYPE_KEY"));
        new Thread() {
            @Override
            public void run() {
                boolean sent = isOptOut
                        ? OptOutHandler.send(SendingJobService.this)
                        : SendingHelper.sendReportIfEnabled(SendingJobService.this, false);
                jobFinished(params, isOptOut && !sent);
            }
        }.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

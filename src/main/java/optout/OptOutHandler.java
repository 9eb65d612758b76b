package optout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.teltatix.sdk.preferences.AppPreferences;
import com.teltatix.sdk.reporting.SendingJobService;
import com.teltatix.sdk.reporting.model.Report;

import app.net.HttpResponse;
import app.net.ReportUploader;

import scheduling.JobScheduleTask;

import sdk.support.MetricsHelper;

/**
 * Has the opt-out sent by a one-off job from Android 8.0, once a network is there.
 */
@TargetApi(Build.VERSION_CODES.O)
public class OptOutHandler extends JobScheduleTask {

    public static final String JOB_TYPE = "com.teltatix.sdk.OPT_OUT";

    @Override
    public int getJobId() {
        return 21572;
    }

    @Override
    @SuppressLint({"MissingPermission", "JobSchedulerService"})
    public JobInfo buildJobInfo(Context context) {
        final PersistableBundle jobArgs = new PersistableBundle();
        jobArgs.putString("JOB_TYPE_KEY", JOB_TYPE);

        return new JobInfo.Builder(getJobId(), new ComponentName(context, SendingJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setExtras(jobArgs)
                .build();
    }

    @Override
    public boolean isJobChanged(JobInfo pendingJob, JobInfo newJobInfo) {
        return true;
    }

    /**
     * Tells the report server that reporting is off, in a report with no collected data. A 2xx
     * acknowledges the opt-out; returns whether it was acknowledged.
     */
    public static boolean send(Context context) {
        Report report = new Report();
        report.time = System.currentTimeMillis();
        report.reportingEnabled = false;
        try {
            HttpResponse response = new ReportUploader(context).upload(report);
            if (response.statusCode >= 200 && response.statusCode < 300) {
                return AppPreferences.setOptOutAcknowledged(context, true);
            }
        } catch (Exception e) {
            MetricsHelper.logException(e);
        }
        return false;
    }
}

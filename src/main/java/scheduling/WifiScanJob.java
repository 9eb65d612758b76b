/*
 * Periodic, persisted Wi-Fi scan job for CollectingJobService, tagged with a job-type extra and
 * needing no network; its period comes from the constructor and its ID is the one TeltaTix
 * cancels. Like ReportingJob, it is rescheduled only when the pending job's settings differ from a
 * fresh build.
 */
package scheduling;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.teltatix.sdk.data.CollectingJobService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WifiScanJob extends JobScheduleTask {
    public long period;

    public WifiScanJob(long period) {
        this.period = period;
    }

    @Override
    public int getJobId() {
        return 12738;
    }

    @Override
    @SuppressLint({"MissingPermission", "JobSchedulerService"})
    public JobInfo buildJobInfo(Context context) {
        final PersistableBundle jobArgs = new PersistableBundle();
        jobArgs.putString("JOB_TYPE_KEY", "com.teltatix.sdk.WIFI_SCANS");

        // NETWORK_TYPE_NONE means the job does not wait for connectivity.
        JobInfo.Builder builder = new JobInfo.Builder(getJobId(), new ComponentName(context, CollectingJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setPersisted(true)
                .setPeriodic(period)
                .setExtras(jobArgs);

        return builder.build();
    }

    @Override
    public boolean isJobChanged(JobInfo pendingJob, JobInfo newJobInfo) {
        if (pendingJob.getNetworkType() != newJobInfo.getNetworkType())
            return true;

        if (pendingJob.isPersisted() != newJobInfo.isPersisted())
            return true;

        if (pendingJob.isPeriodic() != newJobInfo.isPeriodic())
            return true;

        // Example: a period change from 900,000 to 1,800,000 ms shows up here and causes a
        // reschedule.
        if (pendingJob.getIntervalMillis() != newJobInfo.getIntervalMillis())
            return true;

        // isRequireBatteryNotLow exists only from API 26, so on older versions this property is
        // left out of the comparison.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                pendingJob.isRequireBatteryNotLow() != newJobInfo.isRequireBatteryNotLow())
            return true;

        return false;
    }
}

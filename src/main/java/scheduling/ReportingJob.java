/*
 * Periodic, persisted reporting job that runs SendingJobService whenever any network is available,
 * at the period given to the constructor; its ID is the one TeltaTix cancels.
 */
package scheduling;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.teltatix.sdk.reporting.SendingJobService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ReportingJob extends JobScheduleTask {
    public long period;

    public ReportingJob(long period) {
        this.period = period;
    }

    @Override
    public int getJobId() {
        return 21571;
    }

    @SuppressLint({"MissingPermission", "JobSchedulerService"})
    @Override
    public JobInfo buildJobInfo(Context context) {
        // setPersisted keeps the job across reboots and needs the RECEIVE_BOOT_COMPLETED
        // permission.
        return new JobInfo.Builder(getJobId(), new ComponentName(context, SendingJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(period)
                .build();
    }

    @Override
    public boolean isJobChanged(JobInfo pendingJob, JobInfo newJobInfo) {
        // Example: a new period of 7,200,000 ms against a pending 3,600,000 ms job differs in
        // getIntervalMillis, so the job is rescheduled, while an identical build leaves the
        // pending job and its timing untouched.
        if (pendingJob.getNetworkType() != newJobInfo.getNetworkType())
            return true;

        if (pendingJob.isPersisted() != newJobInfo.isPersisted())
            return true;

        if (pendingJob.isPeriodic() != newJobInfo.isPeriodic())
            return true;

        if (pendingJob.getIntervalMillis() != newJobInfo.getIntervalMillis())
            return true;

        if (pendingJob.isRequireCharging() != newJobInfo.isRequireCharging())
            return true;

        return false;
    }
}

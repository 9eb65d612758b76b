/*
 * Base for JobScheduler tasks: schedule fetches the system service and calls scheduleIfNeeded,
 * which builds the subclass's JobInfo and submits it only when no job with the same ID is pending
 * or the subclass reports the pending one as different.
 */
package scheduling;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
public abstract class JobScheduleTask {

    public void schedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Without a JobScheduler the task is skipped silently.
        if (jobScheduler == null) return;
        scheduleIfNeeded(context, jobScheduler);
    }

    public abstract int getJobId();

    public abstract JobInfo buildJobInfo(Context context);

    public void scheduleIfNeeded(Context context, JobScheduler jobScheduler) {
        JobInfo newJobInfo = buildJobInfo(context);
        JobInfo pendingJob = jobScheduler.getPendingJob(getJobId());

        // JobScheduler.schedule replaces a pending job with the same ID, restarting a periodic
        // job's interval, so an unchanged job is left alone.
        if (pendingJob == null || isJobChanged(pendingJob, newJobInfo)) {
            jobScheduler.schedule(newJobInfo);
        }
    }

    public abstract boolean isJobChanged(JobInfo pendingJob, JobInfo newJobInfo);
}

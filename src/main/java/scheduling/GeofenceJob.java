/*
 * Queues one unit of geofence work for CollectingJobService with JobScheduler.enqueue, carrying
 * the given intent as a JobWorkItem. It overrides the base class's pending-job check, so each
 * schedule call enqueues work.
 */
package scheduling;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.teltatix.sdk.data.CollectingJobService;

@TargetApi(Build.VERSION_CODES.O)
public class GeofenceJob extends JobScheduleTask {
    public Intent intent;

    public GeofenceJob(Intent intent) {
        this.intent = intent;
    }

    @Override
    public int getJobId() {
        return 92476;
    }

    @Override
    @SuppressLint({"MissingPermission", "JobSchedulerService"})
    public JobInfo buildJobInfo(Context context) {
        final PersistableBundle jobArgs = new PersistableBundle();
        // WifiScanJob puts a different value under the same key; both jobs target
        // CollectingJobService.
        jobArgs.putString("JOB_TYPE_KEY", "com.teltatix.sdk.GEOFENCE_TRANSITIONS");

        // Neither periodic nor persisted; the only constraint is that the battery is not low.
        return new JobInfo.Builder(getJobId(), new ComponentName(context, CollectingJobService.class))
                .setRequiresBatteryNotLow(true)
                .setExtras(jobArgs)
                .build();
    }

    @SuppressLint({"MissingPermission", "JobSchedulerService"})
    @Override
    public void scheduleIfNeeded(Context context, JobScheduler jobScheduler) {
        JobInfo newJobInfo = buildJobInfo(context);
        // When a job with this ID and the same JobInfo is already queued, enqueue adds the work
        // item to it instead of replacing it, so several intents can accumulate.
        jobScheduler.enqueue(newJobInfo, new JobWorkItem(intent));
    }

    @Override
    public boolean isJobChanged(JobInfo pendingJob, JobInfo newJobInfo) {
        return true;
    }
}

/*
 * Runs scheduled background data collection as a JobService. onStartJob makes sure the SDK is
 * initialized and reporting is enabled, requests a location, and starts a JobTask with it from the
 * location callback. JobTask reads the "JOB_TYPE_KEY" extra off the main thread and maps it to one
 * of three branches: WiFi collection, basic collection with a weekly-report check, or draining
 * queued geofence work items. The job stays running from the true returned by onStartJob until
 * onPostExecute calls jobFinished.
 */
package com.teltatix.sdk.data;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import scheduling.SchedulingHelper;

import com.teltatix.sdk.TeltaTix;
import com.teltatix.sdk.util.DebugLogger;

import analytics.util.WifiScanHelper;

import location.LocationProvider;

import collectors.EventsCollector;
import collectors.GeofenceDispatcher;
import collectors.WifiInfoCollector;
import collectors.WifiScanCollector;

/**
 * Job service for collecting device data in the background.
 * It is used on Android Oreo and newer API level.
 */
@TargetApi(Build.VERSION_CODES.O)
public class CollectingJobService extends JobService {

    /**
     * Holds the task started by the latest location callback, and is overwritten when a later job
     * start delivers another location.
     */
    private JobTask jobTask;

    @Override
    public boolean onStartJob(JobParameters params) {

        if (!TeltaTix.initialized) {
            TeltaTix.initialize(this);
        }

        // Returning false tells the scheduler there is no work left, so jobFinished must not be
        // called for this run.
        if (!TeltaTix.isReportingEnabled()) {
            return false;
        }

        // Collection waits for a location. Returning true below keeps the job held until JobTask
        // calls jobFinished, so that call is required on every path through the task.
        LocationProvider.requestLocation(CollectingJobService.this, (location) -> {
            jobTask = new JobTask(CollectingJobService.this, location);
            jobTask.execute(params);
        });

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule a job stopped early. The running
        // task is not cancelled here.
        return false;
    }

    /**
     * As a static nested class, the task holds no implicit reference to the service. The service
     * is passed in and dropped after the job is finished.
     */
    public static class JobTask extends AsyncTask<JobParameters, Void, JobParameters> {

        /**
         * Not final because onPostExecute clears it after finishing the job.
         */
        private JobService service;
        private final Location location;

        public JobTask(JobService service, Location location) {
            this.service = service;
            this.location = location;
        }

        @Override
        public JobParameters doInBackground(JobParameters... jobParameters) {
            JobParameters params = jobParameters[0];

            // Example mapping: "com.teltatix.sdk.WIFI_SCANS" gives type 0. An unrecognised tag
            // leaves type at -1, so no case runs and the parameters are returned, which still lets
            // the job finish.
            String scheduleJobTag = params.getExtras().getString("JOB_TYPE_KEY");
            // A job without the tag is finished without collecting anything.
            if (scheduleJobTag == null) {
                return params;
            }

            int type = -1;

            switch (scheduleJobTag) {
                case "com.teltatix.sdk.BASIC":
                    type = 1;
                    break;
                case "com.teltatix.sdk.GEOFENCE_TRANSITIONS":
                    type = 2;
                    break;
                case "com.teltatix.sdk.WIFI_SCANS":
                    type = 0;
                    break;
            }

            switch (type) {
                case 0:
                    // WiFi scan
                    DebugLogger.debug(this, "Collecting WiFi scan results");
                    EventsCollector.collect(service, "wifi_collecting");

                    WifiScanCollector.collect(service, location);
                    WifiInfoCollector.collect(service, location);

                    DebugLogger.debug(this, "Starting manual WiFi scan");
                    WifiScanHelper.startWifiScan(service);

                    break;
                case 1:
                    // Basic collecting
                    DebugLogger.debug(this, "Checking scheduling enabled");
                    EventsCollector.collect(service, "basic_collecting");

                    // The weekly report check runs before the scheduling check and regardless of
                    // its result.
                    SchedulingHelper.checkWeeklyReport(service);

                    // Only a debug message depends on this result.
                    if (SchedulingHelper.checkSchedulingEnabled(service)) {
                        DebugLogger.debug(this, "Collecting basic data");
                    }
                    break;
                case 2:
                    // Geofence transitions
                    DebugLogger.debug(this, "Checking geofence transitions work items");
                    EventsCollector.collect(service, "geofence_collecting");

                    // Every queued work item is handled and marked complete. The result is null
                    // when nothing more is queued.
                    JobWorkItem jobWorkItem;

                    while ((jobWorkItem = params.dequeueWork()) != null) {
                        DebugLogger.debug(this, "Collecting geofence transitions");
                        // The intent carried by each work item is what is handed to the
                        // dispatcher.
                        GeofenceDispatcher.dispatch(service, jobWorkItem.getIntent());
                        params.completeWork(jobWorkItem);
                    }
                    break;
            }

            return params;
        }

        /**
         * Runs on the main thread after doInBackground, whichever branch ran. Passing false means
         * the scheduler does not retry this job.
         */
        @Override
        public void onPostExecute(JobParameters params) {
            service.jobFinished(params, false);
            // Dropping the reference lets the finished service be released even though the task
            // may still be reachable through jobTask.
            service = null;
        }
    }
}

package com.teltatix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.IJobCallback;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.os.Build;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the stub report server, the job runner and waiting. */
final class Harness {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resets the SDK's static state, left over from another test in this sandbox. */
    static void resetSdk() {
        TeltaTix.stop(app());
        TeltaTix.DEBUG_MODE = false;
        TeltaTix.SHOW_JSON = false;
    }

    /** Runs the Android version's code paths for this test; Robolectric restores the version after it. */
    static void setSdkInt(int sdkInt) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** How many work items the last job run marked complete. */
    static int completedWork;

    /** Runs the job as JobScheduler would, handing it the work items, and waits until it finishes. */
    static <T extends JobService> T runJob(Class<T> type, JobInfo job, JobWorkItem... work) throws InterruptedException {
        List<JobWorkItem> queue = new ArrayList<>(List.of(work));
        completedWork = 0;
        IJobCallback.Stub callback = new IJobCallback.Stub() {
            @Override public JobWorkItem dequeueWork(int jobId) { return queue.isEmpty() ? null : queue.remove(0); }
            @Override public boolean completeWork(int jobId, int workId) { completedWork++; return true; }
            @Override public void jobFinished(int jobId, boolean reschedule) { }
            @Override public void acknowledgeStartMessage(int jobId, boolean ongoing) { }
            @Override public void acknowledgeStopMessage(int jobId, boolean reschedule) { }
            @Override public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) { }
            @Override public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) { }
            @Override public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long down, long up) { }
            @Override public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long down, long up) { }
            @Override public void setNotification(int jobId, int id, android.app.Notification notification, int policy) { }
        };
        JobParameters params = new JobParameters(callback, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        T service = Robolectric.buildService(type).create().get();
        if (service.onStartJob(params)) {
            await(() -> shadowOf(service).getIsJobFinished());
        }
        return service;
    }

    /** The stub report server of stubs/, started on a free port; it keeps each report it takes. */
    static final class ReportServer implements AutoCloseable {
        final Process process;
        final File kept;
        final String host;

        ReportServer() throws Exception {
            kept = File.createTempFile("reports", ".jsonl");
            process = new ProcessBuilder("python3", "stubs/report_server.py", "0", kept.getPath())
                    .redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            host = line.substring(line.indexOf("http://"));
        }

        /** The reports taken so far, each as {"headers": ..., "report": ...}. */
        List<JSONObject> reports() throws Exception {
            List<JSONObject> reports = new ArrayList<>();
            for (String line : Files.readAllLines(kept.toPath())) reports.add(new JSONObject(line));
            return reports;
        }

        @Override
        public void close() {
            process.destroy();
            kept.delete();
        }
    }
}

/*
 * A ThreadPolicy backed by a fixed pool of two worker threads, named arch_disk_io_ followed by a
 * number starting at 0. isMainThread compares the current thread with the main looper's thread.
 */
package app.dispatch;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorThreadPolicy extends ThreadPolicy {
    public final Object lock = new Object();
    public final ExecutorService executor;

    public ExecutorThreadPolicy() {
        super(0);
        executor = Executors.newFixedThreadPool(2,
                new ThreadFactory() {
                    // The counter belongs to this factory, so numbering starts at 0 for this pool.
                    // The atomic increment keeps names unique even if the pool creates threads
                    // concurrently.
                    public final AtomicInteger threadCount = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread newThread = new Thread(runnable);
                        newThread.setName(String.format("arch_disk_io_%d", threadCount.getAndIncrement()));
                        return newThread;
                    }
                });
    }

    @Override
    public boolean isMainThread() {
        // This works from any thread, including one without a Looper of its own, and is true only
        // on the main looper's thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}

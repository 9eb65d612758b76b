/*
 * A process-wide singleton ThreadPolicy that forwards isMainThread to a replaceable delegate,
 * initially an ExecutorThreadPolicy.
 */
package app.dispatch;

public class SwitchingThreadPolicy extends ThreadPolicy {
    public static volatile SwitchingThreadPolicy instance;
    public ThreadPolicy delegate = new ExecutorThreadPolicy();

    public SwitchingThreadPolicy() {
        super(0);
    }

    /**
     * Double-checked locking: the volatile field lets the fast path skip the lock, and the second
     * null test inside the lock stops two racing threads from creating two instances.
     */
    public static SwitchingThreadPolicy getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (SwitchingThreadPolicy.class) {
            if (instance == null) {
                instance = new SwitchingThreadPolicy();
            }
        }

        return instance;
    }

    @Override
    public boolean isMainThread() {
        return delegate.isMainThread();
    }
}

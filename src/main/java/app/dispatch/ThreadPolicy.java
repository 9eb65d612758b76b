/*
 * Base type for thread policies; the int constructor argument is discarded.
 */
package app.dispatch;

public abstract class ThreadPolicy {
    public ThreadPolicy(int ignored) {}

    public abstract boolean isMainThread();
}

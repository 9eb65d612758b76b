// Stand-in for a Google Play services task, under the shrunk name the SDK uses: completes once,
// with a result or a failure, and then hands itself to the listeners queued in b.
package q0;

public final class m_2 {

    public final k_2 b = new k_2();

    private boolean complete;

    private Object result;

    private Exception exception;

    public void setResult(Object result) {
        synchronized (this) {
            this.result = result;
            complete = true;
        }
        b.flush(this);
    }

    public void setException(Exception exception) {
        synchronized (this) {
            this.exception = exception;
            complete = true;
        }
        b.flush(this);
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /** Hands a completed task to the listeners queued since it completed. */
    public void e() {
        synchronized (this) {
            if (!complete) return;
        }
        b.flush(this);
    }
}

// Stand-in for a Google Play services task of an API request: completes once, with a result or a
// failure.
package tasks;

public class PendingTask {

    private boolean complete;

    private Object result;

    private Exception exception;

    public synchronized void setResult(Object result) {
        if (complete) return;
        this.result = result;
        complete = true;
    }

    public synchronized void setException(Exception exception) {
        if (complete) return;
        this.exception = exception;
        complete = true;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }
}

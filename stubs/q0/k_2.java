// Stand-in for Google Play services' task listener queue, under the shrunk name the SDK uses:
// holds listeners until the task completes, then hands each the task once.
package q0;

import java.util.ArrayDeque;
import java.util.Queue;

public final class k_2 {

    public interface Listener {
        void onComplete(m_2 task);
    }

    private final Queue<Listener> listeners = new ArrayDeque<>();

    public synchronized void a(Listener listener) {
        listeners.add(listener);
    }

    public void flush(m_2 task) {
        Listener listener;
        while ((listener = poll()) != null) {
            listener.onComplete(task);
        }
    }

    private synchronized Listener poll() {
        return listeners.poll();
    }
}

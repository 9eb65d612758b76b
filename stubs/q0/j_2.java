// Stand-in for Google Play services' queued success listener, under the shrunk name the SDK uses:
// runs the listener on its executor when the task succeeded.
package q0;

import java.util.concurrent.Executor;

public final class j_2<TResult> implements k_2.Listener {

    private final Executor executor;

    private final d_2 listener;

    public j_2(Executor executor, d_2 listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(m_2 task) {
        if (task.isSuccessful()) {
            executor.execute(() -> listener.a(task.getResult()));
        }
    }
}

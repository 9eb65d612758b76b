// Stand-in for Google Play services' queued failure listener, under the shrunk name the SDK uses:
// runs the listener on its executor when the task failed.
package q0;

import java.util.concurrent.Executor;

public final class i_2<TResult> implements k_2.Listener {

    private final Executor executor;

    private final c_2 listener;

    public i_2(Executor executor, c_2 listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(m_2 task) {
        if (!task.isSuccessful()) {
            executor.execute(() -> listener.a(task.getException()));
        }
    }
}

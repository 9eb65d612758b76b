// Stand-in for Google Play services' task executors, under the shrunk name the SDK uses: a runs
// each listener on the main thread.
package q0;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class g_2 {
    public static final Executor a = command -> new Handler(Looper.getMainLooper()).post(command);
}

/*
 * Lazily creates one process-wide ContextHolder, preferring the application context over the
 * caller's. After the first call, every later call returns that same holder, whatever context is
 * passed.
 */
package app.context;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

public class ContextHolderProvider {

    public static ContextHolderProvider instance = new ContextHolderProvider();

    public ContextHolder holder = null;

    @RecentlyNonNull
    public static ContextHolder getHolder(@RecentlyNonNull Context context) {
        ContextHolderProvider provider = instance;
        // Locking the shared provider makes the null check and creation atomic, so concurrent
        // first callers end up with one holder.
        synchronized (provider) {
            if (provider.holder == null) {
                if (context.getApplicationContext() != null) {
                    context = context.getApplicationContext();
                }
                provider.holder = new ContextHolder(context);
            }

            return provider.holder;
        }
    }

}

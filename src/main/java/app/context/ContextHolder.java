/*
 * Holds one Android Context in a final field for shared use.
 */
package app.context;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

public class ContextHolder {

    public final Context context;

    public ContextHolder(@RecentlyNonNull Context context) {
        this.context = context;
    }

}

// Stand-in for a Google Play services API client, under the shrunk name the SDK uses: runs each
// call against itself and hands back the task the call completes.
package z;

import android.content.Context;

import a0.j_2;

import q0.m_2;

public abstract class c_2 {

    public final Context a;

    /** The attribution tag of the client's context, which requests carry. */
    public final String b;

    public c_2(Context context) {
        this.a = context.getApplicationContext();
        this.b = context.getAttributionTag();
    }

    public m_2 b(int type, j_2 call) {
        m_2 task = new m_2();
        try {
            call.call.run(this, task);
        } catch (RuntimeException e) {
            task.setException(e);
        }
        return task;
    }
}

// Stand-in for Google Play services' task call, under the shrunk name the SDK uses: the work to
// run against a client, which completes the task it is handed, and the call's method key.
package a0;

import q0.m_2;

public final class j_2 {

    public interface Call {
        void run(z.c_2 client, m_2 task);
    }

    public final Call call;

    public final int methodKey;

    private j_2(Call call, int methodKey) {
        this.call = call;
        this.methodKey = methodKey;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static final class a_2 {
        public Call a;
        public int d;

        public j_2 a() {
            return new j_2(a, d);
        }
    }
}

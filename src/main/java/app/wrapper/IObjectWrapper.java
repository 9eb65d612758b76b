package app.wrapper;

import android.os.IInterface;

public interface IObjectWrapper extends IInterface {

    /**
     * The passed name uses the gms package, not this file's package.
     */
    public static class a_3 extends k0.a_2 implements IObjectWrapper {
        public a_3() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

    }
}

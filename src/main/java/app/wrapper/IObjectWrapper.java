/*
 * IInterface whose Stub passes the IObjectWrapper descriptor string to its k0.a_2 base
 * constructor.
 */
package app.wrapper;

import android.os.IInterface;

public interface IObjectWrapper extends IInterface {

    public static class Stub extends k0.a_2 implements IObjectWrapper {
        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

    }
}

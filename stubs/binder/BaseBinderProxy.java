// Stand-in for Google Play services' binder proxy base: the remote binder and the descriptor
// that its calls carry.
package binder;

import android.os.IBinder;
import android.os.IInterface;

public class BaseBinderProxy implements IInterface {

    public final IBinder remote;

    public final String descriptor;

    public BaseBinderProxy(IBinder remote, String descriptor, int ignored) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}

// Stand-in for Google Play services' binder base, under the shrunk name the SDK uses: a local
// binder that answers queryLocalInterface for its descriptor with itself.
package k0;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class a_2 extends Binder implements IInterface {

    public a_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}

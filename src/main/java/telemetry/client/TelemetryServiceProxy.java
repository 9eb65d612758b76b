/*
 * Cross-process proxy for TelemetryService that writes the sendTelemetry argument into a parcel
 * and passes it over the binder without waiting for a reply.
 */
package telemetry.client;

import android.os.IBinder;
import android.os.Parcel;

import binder.BaseBinderProxy;

import com.google.android.gms.common.internal.g_2;

public final class TelemetryServiceProxy extends BaseBinderProxy implements TelemetryService {
    public TelemetryServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 1);
    }

    @Override
    public final void sendTelemetry(g_2 telemetryData) {
        try {
            Parcel parcel = Parcel.obtain();
            parcel.writeInterfaceToken(descriptor);
            // A presence flag comes first: 0 for null, or 1 followed by the object's own parcel
            // data. This lets the receiver tell null apart from a value.
            if (telemetryData == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                telemetryData.writeToParcel(parcel, 0);
            }
            try {
                // Flag 1 is IBinder.FLAG_ONEWAY, so transact returns without a reply, which is why
                // the reply parcel is null.
                remote.transact(1, parcel, null, 1);
            } finally {
                // Recycling in finally returns the pooled parcel even if transact throws.
                parcel.recycle();
            }
        } catch (Throwable thrown) {
            // Any throwable, including a checked RemoteException, leaves unchanged through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions such as RemoteException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so nothing is checked and the original throwable
        // propagates. The return type exists only so callers can write throw rethrow(...).
        throw (T) thrown;
    }
}

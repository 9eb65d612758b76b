/*
 * Binder connection to the remote client-telemetry service. The overrides return fixed values: x
 * returns the interface descriptor, y returns a START action string, o returns a version number,
 * and t returns the full feature list. r turns a bound IBinder into a TelemetryService.
 */
package telemetry.client;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import apicore.ConnectionCallbacks;
import apicore.ConnectionFailedListener;

import com.google.android.gms.common.internal.b_2;
import com.google.android.gms.common.internal.c_2;

import common.ClientFeatures;

import feature.ApiFeature;

public final class TelemetryClientConnection extends c_2 {
    public TelemetryClientConnection(Context context, Looper looper, b_2 clientSettings, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    // Minimum service version
    @Override
    public final int o() {
        return 203390000;
    }

    @Override
    public final IInterface r(IBinder iBinder) {
        // A null binder yields null rather than a proxy.
        if (iBinder == null) {
            return null;
        }
        // queryLocalInterface returns an object only when the service lives in this process. In
        // that case calls go to it directly, without parceling.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (queryLocalInterface instanceof TelemetryService) {
            return (TelemetryService) queryLocalInterface;
        }
        // Otherwise a proxy marshals each call to the other process.
        return new TelemetryServiceProxy(iBinder);
    }

    @Override
    public final ApiFeature[] t() {
        return ClientFeatures.all;
    }

    @Override
    public final String x() {
        // This string must match the one in queryLocalInterface above and the one passed by
        // TelemetryServiceProxy. Changing only one breaks local lookup or the interface token.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String y() {
        return "com.google.android.gms.common.telemetry.service.START";
    }
}

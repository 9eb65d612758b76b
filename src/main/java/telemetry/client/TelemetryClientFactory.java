/*
 * Factory held by TelemetryClient's API descriptor. It builds a TelemetryClientConnection from the
 * context, looper, settings and callbacks, and ignores the options argument.
 */
package telemetry.client;

import android.content.Context;
import android.os.Looper;

import apicore.ConnectionCallbacks;
import apicore.ConnectionFailedListener;

import clientapi.ApiDescriptor;

import com.google.android.gms.common.internal.b_2;

public final class TelemetryClientFactory extends ApiDescriptor.ClientBuilder {
    @Override
    public final ApiDescriptor.Client buildClient(Context context, Looper looper, b_2 clientSettings, Object options, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        return new TelemetryClientConnection(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}

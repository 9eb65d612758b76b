/*
 * Binder interface with a single send call, served by a local implementation or by
 * TelemetryServiceProxy.
 */
package telemetry.client;

import android.os.IInterface;

import com.google.android.gms.common.internal.g_2;

public interface TelemetryService extends IInterface {
    void sendTelemetry(g_2 telemetryData);
}

package sdk.support;

import apicore.TaskCall;

import clientapi.ApiDescriptor;

import com.google.android.gms.common.internal.c_2;
import com.google.android.gms.common.internal.g_2;

import telemetry.client.TelemetryService;

import tasks.PendingTask;

/**
 * Hands one telemetry record to the connected TelemetryService and completes the task.
 */
public class TelemetryRemoteCall implements TaskCall.Call {

    public final g_2 telemetryData;

    public TelemetryRemoteCall(g_2 telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public void run(ApiDescriptor.Client client, PendingTask task) {
        ((TelemetryService) ((c_2) client).getService()).sendTelemetry(telemetryData);
        task.setResult(null);
    }
}

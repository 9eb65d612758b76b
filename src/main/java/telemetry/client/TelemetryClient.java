/*
 * Client for the client-telemetry service API. The static block builds one shared descriptor,
 * ClientTelemetry.API, whose factory creates TelemetryClientConnection instances. Each
 * TelemetryClient uses that descriptor with no options and default settings. requestTelemetry
 * wraps its argument in a TelemetryRemoteCall and submits it as a task that declares the telemetry
 * feature and has autoResolve off. It returns the resulting PendingTask.
 */
package telemetry.client;

import android.content.Context;

import apicore.TaskCall;

import clientapi.ApiClient;
import clientapi.ApiDescriptor;

import com.google.android.gms.common.internal.g_2;

import common.ClientFeatures;

import feature.ApiFeature;

import logging.TelemetryLoggingClient;

import sdk.support.TelemetryRemoteCall;

import tasks.PendingTask;

public final class TelemetryClient extends ApiClient<ApiDescriptor.Options.NoOptions> implements TelemetryLoggingClient {
    public static final ApiDescriptor<ApiDescriptor.Options.NoOptions> API;

    static {
        ApiDescriptor.ClientKey clientKey = new ApiDescriptor.ClientKey<>();
        TelemetryClientFactory clientFactory = new TelemetryClientFactory();
        API = new ApiDescriptor<>("ClientTelemetry.API", clientFactory, clientKey);
    }

    public TelemetryClient(Context context) {
        super(context, API, ApiDescriptor.Options.NO_OPTIONS, ApiClient.Settings.DEFAULT);
    }

    public final PendingTask requestTelemetry(g_2 telemetryData) {
        TaskCall.Builder builder = TaskCall.builder();
        builder.features = new ApiFeature[]{ClientFeatures.telemetry};
        builder.autoResolve = false;
        builder.call = new TelemetryRemoteCall(telemetryData);
        return doRequest(2, builder.build());
    }
}

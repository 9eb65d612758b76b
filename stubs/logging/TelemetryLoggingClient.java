// Stand-in for Google Play services' telemetry logging client interface.
package logging;

import com.google.android.gms.common.internal.g_2;

import tasks.PendingTask;

public interface TelemetryLoggingClient {
    PendingTask requestTelemetry(g_2 telemetryData);
}

// Stand-in for the features of Google Play services' client telemetry service.
package common;

import feature.ApiFeature;

public final class ClientFeatures {

    public static final ApiFeature telemetry = new ApiFeature("CLIENT_TELEMETRY", 1);

    public static final ApiFeature[] all = {telemetry};
}

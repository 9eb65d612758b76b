// Stand-in for a Huawei mobile services geofence request and its builder.
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofenceRequest {

    public final int initConversions;

    public final List<Geofence> geofences;

    private GeofenceRequest(int initConversions, List<Geofence> geofences) {
        this.initConversions = initConversions;
        this.geofences = geofences;
    }

    public static final class Builder {
        private int initConversions;
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder setInitConversions(int initConversions) {
            this.initConversions = initConversions;
            return this;
        }

        public Builder createGeofenceList(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofenceRequest build() {
            return new GeofenceRequest(initConversions, new ArrayList<>(geofences));
        }
    }
}

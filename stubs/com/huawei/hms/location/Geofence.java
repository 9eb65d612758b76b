// Stand-in for a Huawei mobile services geofence and its builder.
package com.huawei.hms.location;

/**
 * Unlike the library's Geofence, an interface read through getUniqueId(), this stub is a final
 * class with public fields.
 */
public final class Geofence {

    public final String uniqueId;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final long validContinueTime;
    public final int conversions;
    public final int notificationInterval;

    private Geofence(Builder builder) {
        this.uniqueId = builder.uniqueId;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.radius = builder.radius;
        this.validContinueTime = builder.validContinueTime;
        this.conversions = builder.conversions;
        this.notificationInterval = builder.notificationInterval;
    }

    public static final class Builder {
        private String uniqueId;
        private double latitude;
        private double longitude;
        private float radius;
        private long validContinueTime;
        private int conversions;
        private int notificationInterval;

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder setRoundArea(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setValidContinueTime(long validContinueTime) {
            this.validContinueTime = validContinueTime;
            return this;
        }

        public Builder setConversions(int conversions) {
            this.conversions = conversions;
            return this;
        }

        public Builder setNotificationInterval(int notificationInterval) {
            this.notificationInterval = notificationInterval;
            return this;
        }

        public Geofence build() {
            return new Geofence(this);
        }
    }
}

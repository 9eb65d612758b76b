package location;

/**
 * A circular geofence: an id, its centre in degrees and its radius in meters.
 */
public class GeofenceData {
    public final String id;
    public final double latitude;
    public final double longitude;
    public final float radius;

    public GeofenceData(String id, double latitude, double longitude, float radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}

// Stand-in for Google Play services' parcelable geofence, under the shrunk name the SDK uses.
package l0;

/**
 * Unlike the library's parcelable geofence, this stub does not implement Parcelable, so it cannot
 * be written to a parcel.
 */
public final class r_2 implements n0.b_2 {

    public final String requestId;
    public final int transitionTypes;
    public final short type;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final long expirationTime;
    public final int notificationResponsiveness;
    public final int loiteringDelay;

    public r_2(String requestId, int transitionTypes, short type, double latitude, double longitude,
               float radius, long expirationTime, int notificationResponsiveness, int loiteringDelay) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationTime = expirationTime;
        this.notificationResponsiveness = notificationResponsiveness;
        this.loiteringDelay = loiteringDelay;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}

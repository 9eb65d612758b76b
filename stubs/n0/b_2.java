// Stand-in for Google Play services' geofence type, under the shrunk name the SDK uses.
package n0;

public interface b_2 {
    String getRequestId();
}

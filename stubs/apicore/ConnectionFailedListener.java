// Stand-in for Google Play services' connection failure listener.
package apicore;

public interface ConnectionFailedListener {
    void onConnectionFailed(String reason);
}

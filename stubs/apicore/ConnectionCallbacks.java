// Stand-in for Google Play services' connection callbacks.
package apicore;

public interface ConnectionCallbacks {
    void onConnected();
}

/*
 * Bridges d_2's a(Object) to a raw SuccessCallback, handing each received value straight to
 * onSuccess without a generic type check.
 */
package app.geofence.manager;

import q0.d_2;

public class GmsSuccessAdapter implements d_2 {

    public final GeofenceManager.SuccessCallback callback;

    public GmsSuccessAdapter(GeofenceManager.SuccessCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(Object object) {
        callback.onSuccess(object);
    }

}

/*
 * Lets HmsGeofenceTask attach a GeofenceManager.SuccessCallback to an hmf Task by adapting it to
 * the task's OnSuccessListener type.
 */
package app.geofence.manager;

import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Forwards each task result to the wrapped SuccessCallback.
 */
public class HmsSuccessAdapter<T> implements OnSuccessListener<T> {

    public final GeofenceManager.SuccessCallback<? super T> callback;

    public HmsSuccessAdapter(GeofenceManager.SuccessCallback<? super T> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(T object) {
        callback.onSuccess(object);
    }

}

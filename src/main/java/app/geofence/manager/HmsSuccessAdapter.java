package app.geofence.manager;

import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Accepts any result type T; onSuccess takes no action.
 */
public class HmsSuccessAdapter<T> implements OnSuccessListener<T> {

    public HmsSuccessAdapter(GeofenceManager.SuccessCallback<? super T> callback) {
        // the callback is not retained
    }

    @Override
    public void onSuccess(T ignore) {
    }

}

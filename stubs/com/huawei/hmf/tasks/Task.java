// Stand-in for a Huawei mobile services task: completes once, with a result or a failure, and runs
// each listener on the main thread, whether it was added before or after completion.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's Task, which is abstract and completed through a TaskCompletionSource, this
 * stub is concrete and exposes setResult and setException itself.
 */
public class Task<T> {

    private boolean complete;

    private T result;

    private Exception exception;

    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();

    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        successListeners.add(listener);
        if (complete) dispatch();
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete) dispatch();
        return this;
    }

    public synchronized void setResult(T result) {
        this.result = result;
        complete = true;
        dispatch();
    }

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        complete = true;
        dispatch();
    }

    private void dispatch() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        if (exception == null) {
            for (OnSuccessListener<? super T> listener : successListeners) {
                T value = result;
                mainThread.post(() -> listener.onSuccess(value));
            }
        } else {
            for (OnFailureListener listener : failureListeners) {
                Exception failure = exception;
                mainThread.post(() -> listener.onFailure(failure));
            }
        }
        successListeners.clear();
        failureListeners.clear();
    }
}

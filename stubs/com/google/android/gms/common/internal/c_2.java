// Stand-in for Google Play services' service connection base, under the shrunk name the SDK
// uses: binds the service that y() names in the settings' package, turns its binder into the
// service interface through r(), and reports the connection.
package com.google.android.gms.common.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import apicore.ConnectionCallbacks;
import apicore.ConnectionFailedListener;

import clientapi.ApiDescriptor;

import feature.ApiFeature;

public abstract class c_2 implements ApiDescriptor.Client {

    private final Context context;

    private final b_2 clientSettings;

    private final ConnectionCallbacks connectionCallbacks;

    private final ConnectionFailedListener connectionFailedListener;

    private IInterface service;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            synchronized (c_2.this) {
                service = r(binder);
            }
            connectionCallbacks.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (c_2.this) {
                service = null;
            }
        }
    };

    public c_2(Context context, Looper looper, int serviceId, b_2 clientSettings,
               ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.clientSettings = clientSettings;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /** The lowest service version the connection works with. */
    public abstract int o();

    public abstract IInterface r(IBinder binder);

    public abstract ApiFeature[] t();

    /** The service's interface descriptor. */
    public abstract String x();

    /** The action that starts the service. */
    public abstract String y();

    @Override
    public void connect() {
        Intent intent = new Intent(y()).setPackage(clientSettings.servicePackage);
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            connectionFailedListener.onConnectionFailed("can't bind " + y());
        }
    }

    @Override
    public void disconnect() {
        context.unbindService(serviceConnection);
        synchronized (this) {
            service = null;
        }
    }

    public synchronized IInterface getService() {
        return service;
    }
}

/*
 * Binds to a service of the play services package and keeps the interface made from its binder.
 * connect() sends the subclass's start action and extras, and when binding succeeds the system
 * later calls the connection, which stores the interface and then calls onConnected. If the bind
 * is refused, SERVICE_MISSING goes to the failure listener instead. The volatile service field is
 * shared by these callbacks, getService and disconnect.
 */
package internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ConnectionCallbacks;
import api.ConnectionFailedListener;

import app.common.Feature;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;

/**
 * Client of a service of the play services package: connect() binds to the service's start
 * action, and once bound the callbacks are told and getService() gives the service interface.
 */
public abstract class ServiceClient implements Api.Client {
    private static final String SERVICE_PACKAGE = "com.google.android.gms";

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final ConnectionFailedListener connectionFailedListener;
    @Nullable
    private volatile IInterface service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The interface is stored before onConnected, so a callback that calls getService
            // already sees it; a null result is stored as it is.
            service = createServiceInterface(binder);
            connectionCallbacks.onConnected(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the cached interface is dropped, and the binding stays in place, so the system
            // can call onServiceConnected again later.
            service = null;
        }
    };

    protected ServiceClient(Context context, Looper looper, int serviceId, ConnectionInfo connectionInfo, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    @Override
    public void connect() {
        Intent intent = new Intent(getStartServiceAction()).setPackage(SERVICE_PACKAGE);
        intent.putExtras(getExtras());
        // When bindService returns false, no connection callback follows, so the failure has to be
        // reported here.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        }
    }

    @Override
    public void disconnect() {
        // The field is cleared first because unbindService does not call onServiceDisconnected, so
        // nothing else would reset it.
        service = null;
        context.unbindService(connection);
    }

    /**
     * The interface made by createServiceInterface, or null while not connected.
     */
    @Nullable
    public IInterface getService() {
        return service;
    }

    protected abstract Bundle getExtras();

    @Nullable
    protected abstract IInterface createServiceInterface(IBinder iBinder);

    public abstract int getMinApkVersion();

    public abstract Feature[] getRequiredFeatures();

    @NonNull
    protected abstract String getServiceDescriptor();

    @NonNull
    protected abstract String getStartServiceAction();

    protected abstract boolean requiresGooglePlayServices();
}

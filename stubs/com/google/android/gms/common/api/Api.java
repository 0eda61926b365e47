// Stand-in for play services' Api (not in the served play-services-basement): holds the builder
// of the api's client.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import api.ConnectionCallbacks;
import api.ConnectionFailedListener;

import internal.ConnectionInfo;

public final class Api<O> {
    private final AbstractClientBuilder<?, O> clientBuilder;

    public <C extends Client> Api(@NonNull String name, @NonNull AbstractClientBuilder<C, O> clientBuilder, @NonNull ClientKey<C> clientKey) {
        this.clientBuilder = clientBuilder;
    }

    @NonNull
    public AbstractClientBuilder<?, O> getClientBuilder() {
        return clientBuilder;
    }

    /** A client of a service: connect() reaches the service, disconnect() lets it go. */
    public interface Client {
        void connect();

        void disconnect();
    }

    public static final class ClientKey<C extends Client> {
    }

    public abstract static class AbstractClientBuilder<T extends Client, O> {
        @NonNull
        public abstract T buildClient(@NonNull Context context, @NonNull Looper looper, @NonNull ConnectionInfo connectionInfo, O settings, @NonNull ConnectionCallbacks callbacks, @NonNull ConnectionFailedListener failureListener);
    }
}

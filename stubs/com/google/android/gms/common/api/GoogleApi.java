// Stand-in for play services' GoogleApi (not in the served play-services-basement): each call
// builds the api's client, connects it, runs the call once connected and disconnects the client
// when the call's task completes.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import api.ConnectionCallbacks;
import api.ConnectionFailedListener;

import internal.ConnectionInfo;

/**
 * Each call here builds, connects and then disconnects its own client, while the library keeps
 * connections managed and shared across calls. Settings is ignored here; in the library it
 * supplies the looper and the exception mapper.
 */
public class GoogleApi<O> {
    private final Context context;
    private final Api<O> api;
    private final O options;

    public GoogleApi(@NonNull Context context, @NonNull Api<O> api, @NonNull O options, @NonNull Settings settings) {
        this.context = context.getApplicationContext();
        this.api = api;
        this.options = options;
    }

    @NonNull
    protected <TResult, A extends Api.Client> Task<TResult> d(@NonNull TaskApiCall<A, TResult> call) {
        Connection<A, TResult> connection = new Connection<>(call);
        connection.client = api.getClientBuilder().buildClient(context, context.getMainLooper(), new ConnectionInfo(), options, connection, connection);
        connection.source.getTask().addOnCompleteListener(connection);
        connection.client.connect();
        return connection.source.getTask();
    }

    public static final class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings();

        private Settings() {
        }
    }

    private static final class Connection<A extends Api.Client, TResult> implements ConnectionCallbacks, ConnectionFailedListener, OnCompleteListener<TResult> {
        private final TaskApiCall<A, TResult> call;
        private final TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        private Api.Client client;

        Connection(TaskApiCall<A, TResult> call) {
            this.call = call;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onConnected(@Nullable Bundle connectionHint) {
            try {
                call.doExecute((A) client, source);
            } catch (RuntimeException e) {
                source.trySetException(e);
            }
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            source.trySetException(new ApiException(new Status(result.getErrorCode())));
        }

        @Override
        public void onComplete(@NonNull Task<TResult> task) {
            client.disconnect();
        }
    }
}

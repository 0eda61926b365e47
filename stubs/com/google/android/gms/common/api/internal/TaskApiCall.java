// Stand-in for play services' TaskApiCall (not in the served play-services-basement): one call run
// on a connected client, completing a task.
package com.google.android.gms.common.api.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

import api.RemoteCall;

import app.common.Feature;

public final class TaskApiCall<A extends Api.Client, ResultT> {
    private final RemoteCall remoteCall;

    private TaskApiCall(Builder<A, ResultT> builder) {
        this.remoteCall = builder.remoteCall;
    }

    @NonNull
    public static <A extends Api.Client, ResultT> Builder<A, ResultT> builder() {
        return new Builder<>();
    }

    /** Runs the call on the connected client; the call completes the source. */
    public void doExecute(@NonNull A client, @NonNull TaskCompletionSource<ResultT> source) {
        remoteCall.call(client, source);
    }

    public static final class Builder<A extends Api.Client, ResultT> {
        private RemoteCall remoteCall;

        private Builder() {
        }

        @NonNull
        public Builder<A, ResultT> run(@NonNull RemoteCall remoteCall) {
            this.remoteCall = remoteCall;
            return this;
        }

        @NonNull
        public Builder<A, ResultT> setFeatures(@NonNull Feature... features) {
            return this;
        }

        @NonNull
        public Builder<A, ResultT> setAutoResolveMissingFeatures(boolean autoResolveMissingFeatures) {
            return this;
        }

        @NonNull
        public TaskApiCall<A, ResultT> build() {
            return new TaskApiCall<>(this);
        }
    }
}

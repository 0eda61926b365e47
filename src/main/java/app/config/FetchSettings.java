/*
 * Holds an immutable timeout and minimum-interval pair. Instances come only from Builder, which
 * has no setters, so build always yields the defaults below.
 */
package app.config;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.internal.j_2;

public class FetchSettings {
    private final long timeout;
    private final long minInterval;

    public long getTimeout() {
        return timeout;
    }

    public long getMinInterval() {
        return minInterval;
    }

    private FetchSettings(Builder builder) {
        this.timeout = builder.timeout;
        this.minInterval = builder.minInterval;
    }

    public static class Builder {
        /**
         * The default timeout is 60; this class fixes no unit for it.
         */
        private long timeout = 60;
        /**
         * Read from j_2.j each time a Builder is constructed.
         */
        private long minInterval = j_2.j;

        public Builder() {
        }

        @NonNull
        public FetchSettings build() {
            return new FetchSettings(this);
        }
    }
}

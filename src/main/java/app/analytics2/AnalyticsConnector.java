/*
 * Declares an analytics interface through which callers log events, set and read user properties,
 * create, list and clear conditional user properties, and register a listener for triggered
 * messages, with most calls taking an origin string. The three @WorkerThread methods are marked to
 * be called off the main thread. ConditionalUserProperty is a plain mutable holder: the caller
 * fills it for setConditionalUserProperty, and lists of it are returned by
 * getConditionalUserProperties.
 */
package app.analytics2;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.WorkerThread;

import java.util.List;
import java.util.Map;

public interface AnalyticsConnector {
    interface AnalyticsConnectorHandle {
    }

    interface AnalyticsMessageListener {
        void onMessageTriggered(int message, @Nullable Bundle body);
    }

    class ConditionalUserProperty {
        public boolean active;
        @Nullable
        public String expiredEventName;
        @Nullable
        public Bundle expiredEventParams;
        public long creationTimestamp;
        @NonNull
        public String origin;
        @NonNull
        public String name;
        @Nullable
        public Object value;
        @Nullable
        public String triggerEventName;
        public long triggerTimeout;
        @Nullable
        public String timedOutEventName;
        @Nullable
        public Bundle timedOutEventParams;
        @Nullable
        public String triggeredEventName;
        @Nullable
        public Bundle triggeredEventParams;
        public long triggeredTimestamp;
        public long timeToLive;
    }

    @NonNull
    @WorkerThread
    Map<String, Object> getUserProperties(boolean includeInternal);

    void logEvent(@NonNull String origin, @NonNull String name, @Nullable Bundle params);

    @WorkerThread
    int getMaxUserProperties(@NonNull @Size(min = 1L) String origin);

    /**
     * The name must be 1 to 24 characters long; origin and params may be null.
     */
    void clearConditionalUserProperty(@NonNull @Size(min = 1L, max = 24L) String name, @Nullable String origin, @Nullable Bundle params);

    @NonNull
    @WorkerThread
    List<ConditionalUserProperty> getConditionalUserProperties(@NonNull String origin, @Nullable @Size(min = 1L, max = 23L) String prefix);

    @Nullable
    AnalyticsConnectorHandle registerOnMessageTriggeredListener(@NonNull String origin, @NonNull AnalyticsMessageListener listener);

    void setUserProperty(@NonNull String origin, @NonNull String name, @NonNull Object value);

    void setConditionalUserProperty(@NonNull ConditionalUserProperty property);
}

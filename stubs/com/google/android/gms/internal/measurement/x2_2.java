// Stand-in for the measurement sdk's obfuscated x2 (not served by any registry): records events,
// user properties, consent and the current screen, and answers the getters from what it holds.
package com.google.android.gms.internal.measurement;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.analytics.AnalyticsClient;
import app.measurement.MeasurementEventListener;

public class x2_2 {
    /** At most this many user properties for each origin. */
    private static final int MAX_USER_PROPERTIES = 25;

    private final Context context;
    private final String appId;
    @Nullable
    private final String appInstanceId;

    /** Recorded events, in order. */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    /** User properties: name to value, for each origin. */
    public final Map<String, Map<String, Object>> userProperties = new HashMap<>();
    public final Bundle consent = new Bundle();
    private final List<MeasurementEventListener> listeners = new CopyOnWriteArrayList<>();
    @Nullable
    private String screenName;
    @Nullable
    private String screenClass;
    private boolean enabled = true;

    private x2_2(Context context, String appId, @Nullable String appInstanceId) {
        this.context = context;
        this.appId = appId;
        this.appInstanceId = appInstanceId;
    }

    @NonNull
    public static x2_2 u(@NonNull Context context, @NonNull String appId, @NonNull String appName, @Nullable String appInstanceId, @NonNull Bundle bundle) {
        return new x2_2(context, appId, appInstanceId);
    }

    @NonNull
    public AnalyticsClient r() {
        return new AnalyticsClient(this);
    }

    public void G(@NonNull String name) {
    }

    /** Records an event (unless measurement is off) and tells the listeners. */
    public void H(@NonNull String name, @Nullable String origin, @Nullable Bundle params) {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        events.add(new Event(name));
        for (MeasurementEventListener listener : listeners) {
            listener.onEvent(origin, name, params, now);
        }
    }

    /** Drops the recorded events of that name. */
    public void I(@NonNull String name) {
        for (Event event : events) {
            if (event.name.equals(name)) {
                events.remove(event);
            }
        }
    }

    public void K(@NonNull String name, @NonNull String value, @NonNull Bundle params) {
    }

    public long p() {
        return System.currentTimeMillis();
    }

    @Nullable
    public String w() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Nullable
    public String x() {
        return appId;
    }

    @Nullable
    public String y() {
        return appInstanceId;
    }

    @Nullable
    public String z() {
        return screenName;
    }

    @Nullable
    public String A() {
        return screenClass;
    }

    /** Conditional user properties: none are ever set here. */
    @NonNull
    public List<Bundle> B(@Nullable String origin, @Nullable String prefix) {
        return new ArrayList<>();
    }

    /** The user properties of that origin (all when null) whose name starts with the prefix. */
    @NonNull
    public synchronized Map<String, Object> C(@Nullable String origin, @Nullable String prefix, boolean includeInternal) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> byOrigin : userProperties.entrySet()) {
            if (origin == null || origin.equals(byOrigin.getKey())) {
                for (Map.Entry<String, Object> property : byOrigin.getValue().entrySet()) {
                    if (prefix == null || property.getKey().startsWith(prefix)) {
                        result.put(property.getKey(), property.getValue());
                    }
                }
            }
        }
        return result;
    }

    public int o(@NonNull String origin) {
        return MAX_USER_PROPERTIES;
    }

    /** With withResult, answers the consent held; without, answers nothing. */
    @Nullable
    public Bundle q(@NonNull Bundle bundle, boolean withResult) {
        if (withResult) {
            return new Bundle(consent);
        }
        return null;
    }

    public void b(@NonNull MeasurementEventListener listener) {
        listeners.add(listener);
    }

    public void c(@NonNull Bundle bundle) {
        consent.putAll(bundle);
    }

    public void d(@NonNull Bundle bundle) {
        consent.putAll(bundle);
    }

    public void e(@NonNull Activity activity, @Nullable String name, @Nullable String screenClass) {
        this.screenName = name;
        this.screenClass = screenClass;
    }

    public void f(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void g(@NonNull String origin, @NonNull String name, @Nullable Object value, boolean setOnDevice) {
        Map<String, Object> properties = userProperties.get(origin);
        if (properties == null) {
            properties = new HashMap<>();
            userProperties.put(origin, properties);
        }
        properties.put(name, value);
    }

    public static final class Event {
        @NonNull
        public final String name;

        Event(@NonNull String name) {
            this.name = name;
        }
    }
}

// Stand-in for Firebase Analytics (not served): keeps the logged events, so a caller can read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    /** Every event logged, in order: its name and params. */
    public final List<Map.Entry<String, Bundle>> events = new CopyOnWriteArrayList<>();

    private FirebaseAnalytics() {
    }

    @NonNull
    public static FirebaseAnalytics getInstance(@NonNull Context context) {
        return instance;
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        events.add(new AbstractMap.SimpleImmutableEntry<>(name, params));
    }

    public void setUserProperty(@NonNull String name, @NonNull String value) {
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
    }

    public static class Event {
        public static final String SHARE = "share";
    }
}

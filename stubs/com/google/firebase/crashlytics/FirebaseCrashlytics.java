// Stand-in for Firebase Crashlytics (not served): logs and keeps the reported exceptions and the
// custom keys, so a caller can read them.
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    /** Every exception reported, in order. */
    public final List<Throwable> recordedExceptions = new CopyOnWriteArrayList<>();
    public final Map<String, String> customKeys = new ConcurrentHashMap<>();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(@NonNull Throwable throwable) {
        Log.w("FirebaseCrashlytics", "recordException", throwable);
        recordedExceptions.add(throwable);
    }

    public void setCustomKey(@NonNull String key, @NonNull String value) {
        customKeys.put(key, value);
    }
}

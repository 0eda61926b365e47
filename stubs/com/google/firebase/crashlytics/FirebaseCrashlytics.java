// Stand-in for Firebase Crashlytics (not served): logs the reported exceptions.
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(@NonNull Throwable throwable) {
        Log.w("FirebaseCrashlytics", "recordException", throwable);
    }

    /**
     * Ignored here; the library attaches the key to crash reports.
     */
    public void setCustomKey(@NonNull String key, @NonNull String value) {
    }
}

/*
 * Records any throwable with Firebase Crashlytics as a non-fatal exception.
 */
package app.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter {

    public static void reportException(Throwable ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
    }
}

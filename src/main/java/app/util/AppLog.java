package app.util;

import android.util.Log;

public class AppLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Logs the error and also reports it as a non-fatal.
     */
    public static void reportError(String tag, String msg) {
        Log.e(tag, msg);
        CrashReporter.reportException(new Exception(tag + ": " + msg));
    }
}

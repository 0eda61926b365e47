/*
 * Null checks that fail fast with NullPointerException and otherwise return the argument, so a
 * call can wrap an assignment.
 */
package app.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Preconditions {
    private Preconditions() {
    }

    @NonNull
    public static <T> T checkNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    @NonNull
    public static <T> T checkNotNull(@Nullable T reference, @NonNull Object errorMessage) {
        if (reference == null) {
            // String.valueOf turns a null errorMessage into "null" instead of failing a second
            // time.
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}

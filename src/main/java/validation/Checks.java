/*
 * notNull returns its argument unchanged, or throws NullPointerException with
 * String.valueOf(errorMessage) as its message.
 */
package validation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Checks {
    private Checks() {
    }

    @NonNull
    public static <T> T notNull(@Nullable T reference, @NonNull Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}

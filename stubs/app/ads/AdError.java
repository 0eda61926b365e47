// Stand-in for the ads load error (not served): its message.
package app.ads;

import androidx.annotation.NonNull;

public final class AdError {
    /** No ad was available to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final String message;

    public AdError(int code, @NonNull String message) {
        this.message = message;
    }

    @NonNull
    public String getMessage() {
        return message;
    }
}

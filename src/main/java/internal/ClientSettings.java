package internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Settings of the telemetry client; they reach the service as connection extras.
 */
public final class ClientSettings {
    @Nullable
    private final String api;

    public ClientSettings(@Nullable String api) {
        this.api = api;
    }

    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (api != null) {
            bundle.putString("api", api);
        }
        return bundle;
    }
}

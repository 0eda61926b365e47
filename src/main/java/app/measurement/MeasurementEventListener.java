package app.measurement;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Told of each event the measurement records.
 */
public interface MeasurementEventListener {
    void onEvent(@Nullable String origin, @NonNull String name, @Nullable Bundle params, long timestampInMillis);
}

/*
 * Uploads one TelemetryData and returns a Task that completes once the upload is done.
 */
package internal;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public interface TelemetryApi {
    @NonNull
    Task<Void> upload(@NonNull TelemetryData telemetryData);
}

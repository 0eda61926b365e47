package api;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

/**
 * Told when a client cannot reach its service.
 */
public interface ConnectionFailedListener {
    void onConnectionFailed(@NonNull ConnectionResult result);
}

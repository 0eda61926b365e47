package api;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Told when a client has reached its service.
 */
public interface ConnectionCallbacks {
    void onConnected(@Nullable Bundle connectionHint);
}

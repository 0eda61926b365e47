package handler;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Handler bound to the given looper: posted work runs on that looper's thread.
 */
public class LooperHandler extends Handler {
    public LooperHandler(@NonNull Looper looper) {
        super(looper);
    }
}

/*
 * Adapts a Handler built from the given Looper to the Executor interface: execute posts each
 * command to that handler instead of running it on the caller's thread.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import handler.LooperHandler;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor {
    private final Handler handler;

    public MainThreadExecutor(@NonNull Looper looper) {
        this.handler = new LooperHandler(looper);
    }

    @Override
    public final void execute(@NonNull Runnable command) {
        this.handler.post(command);
    }
}

/*
 * Wraps a Runnable so that the thread running it first resets its Android thread priority to the
 * default value 0, then runs the wrapped task.
 */
package app.threading;

import android.os.Process;

final class PriorityRunnable implements Runnable {
    private final Runnable delegate;

    public PriorityRunnable(Runnable runnable, int priority) {
        this.delegate = runnable;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(0);
        this.delegate.run();
    }
}

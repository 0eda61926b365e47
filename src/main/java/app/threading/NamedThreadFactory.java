/*
 * Creates threads from the default thread factory of java.util.concurrent.Executors, wraps each
 * task in PriorityRunnable first, and gives every thread the name passed to the constructor.
 */
package app.threading;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import validation.Checks;

public class NamedThreadFactory implements ThreadFactory {
    private final String threadName;
    private final ThreadFactory threadFactory;

    public NamedThreadFactory(@NonNull String name) {
        this.threadFactory = Executors.defaultThreadFactory();
        Checks.notNull(name, "Name must not be null");
        this.threadName = name;
    }

    @Override
    @NonNull
    public final Thread newThread(@NonNull Runnable r) {
        Thread thread = this.threadFactory.newThread(new PriorityRunnable(r, 0));
        // setName replaces the numbered name from the default factory, so all threads from one
        // factory share one name.
        thread.setName(this.threadName);
        return thread;
    }
}

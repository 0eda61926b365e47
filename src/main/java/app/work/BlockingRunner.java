/*
 * Contract to run a Work synchronously and return its result.
 */
package app.work;

import androidx.annotation.WorkerThread;

@WorkerThread
public interface BlockingRunner {
    interface Work<T> {
        T execute();
    }

    <T> T runBlocking(Work<T> work);
}

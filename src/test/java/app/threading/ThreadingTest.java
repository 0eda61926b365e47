/*
 * Checks two helpers: NamedThreadFactory, whose threads carry the given name and run their task at
 * priority 0, and MainThreadExecutor, which queues commands on the given Looper instead of running
 * them in the caller.
 */
package app.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ThreadingTest {
    @Test
    public void factoryNamesThreadsAndRunsTasksAtDefaultPriority() throws Exception {
        // The task fills this list, and the test reads it after join(), which orders the task's
        // writes before the check.
        List<Object> seen = new ArrayList<>();
        Thread thread = new NamedThreadFactory("lavoro").newThread(() -> {
            seen.add(Thread.currentThread().getName());
            seen.add(Process.getThreadPriority(Process.myTid()));
        });
        // the thread starts at background priority; the task must run at 0
        Process.setThreadPriority((int) thread.getId(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        thread.join();
        // The name is exactly "lavoro", with no suffix, and the priority read inside the task is
        // 0, even though the background priority was set before start.
        assertEquals(Arrays.asList("lavoro", 0), seen);
    }

    @Test
    public void mainThreadExecutorRunsCommandsLaterInOrderOnItsLooper() {
        List<String> ran = new ArrayList<>();
        Executor executor = new MainThreadExecutor(Looper.getMainLooper());
        executor.execute(() -> ran.add("a"));
        executor.execute(() -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            ran.add("b");
        });
        // Nothing runs inside execute(); both commands wait in the looper's queue.
        assertTrue(ran.isEmpty());
        // idle() runs the queue in posting order, so "a" comes before "b".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a", "b"), ran);
    }
}

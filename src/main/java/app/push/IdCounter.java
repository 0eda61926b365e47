/*
 * Hands out increasing int ids from one atomic counter shared across threads, 101 first.
 */
package app.push;

import java.util.concurrent.atomic.AtomicInteger;

public class IdCounter {

    private static final AtomicInteger counter = new AtomicInteger(100);

    public static int nextId() {
        return counter.incrementAndGet();
    }
}

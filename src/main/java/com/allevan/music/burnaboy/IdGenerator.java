package com.allevan.music.burnaboy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that never repeat within a process, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}

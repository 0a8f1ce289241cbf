/*
 * Hands out request codes from one process-wide atomic counter, so threads calling at once never
 * share a value.
 */
package com.mivorio.dev546104.app960205;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that two of them with equal intents never stand for the
 * same one.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * A code not given before in this process, never negative.
     */
    public static int next() {
        // The mask clears the sign bit once the counter wraps: -1 becomes 2147483647.
        return NEXT.getAndIncrement() & Integer.MAX_VALUE;
    }
}

/*
 * Counts up from 1 with one process-wide atomic counter, so concurrent callers get distinct
 * values; numbering starts over in each new process.
 */
package com.dalveto.ringtonesmlhero;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for notifications and PendingIntent request codes, so that two PendingIntents
 * for equal intents are never matched to each other.
 */
public final class NotificationIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    private NotificationIdGenerator() {
    }

    /**
     * Returns a value not returned before in this process.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}

package com.mivorio.dev295341.app463461;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one different, so PendingIntents made one after another do not
 * replace each other.
 */
public class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        // The first id is 1 and each call adds one; past Integer.MAX_VALUE the ids wrap to
        // negative values.
        return lastId.incrementAndGet();
    }
}

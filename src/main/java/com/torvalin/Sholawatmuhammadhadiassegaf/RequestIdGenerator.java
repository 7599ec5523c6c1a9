package com.torvalin.Sholawatmuhammadhadiassegaf;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, for PendingIntents.
 */
public final class RequestIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private RequestIdGenerator() {
    }

    public static int next() {
        // The first call returns 1001, and the atomic increment gives concurrent callers distinct
        // codes.
        return lastId.incrementAndGet();
    }
}

package com.ixlerel.dev573084.app761210;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one on each call.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The atomic increment keeps codes distinct across threads. The first call returns 1001.
        return lastCode.incrementAndGet();
    }
}

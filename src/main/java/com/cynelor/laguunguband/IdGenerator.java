package com.cynelor.laguunguband;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on each call, for request codes that must not repeat.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}

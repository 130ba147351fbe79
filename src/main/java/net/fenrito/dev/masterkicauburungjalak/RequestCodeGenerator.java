/*
 * Gives out process-wide codes that increase and are thread-safe, starting from a shared counter
 * at zero.
 */
package net.fenrito.dev.masterkicauburungjalak;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so no two PendingIntents of
 * the process replace each other.
 */
public final class RequestCodeGenerator
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator()
    {
    }

    public static int next()
    {
        // The first call returns 1. After Integer.MAX_VALUE calls the counter wraps to negative
        // values.
        return lastCode.incrementAndGet();
    }
}

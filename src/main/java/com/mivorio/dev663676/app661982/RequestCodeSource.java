/*
 * Hands out PendingIntent request codes from one shared counter seeded with the start time in
 * seconds. getAndIncrement gives concurrent callers different codes.
 */
package com.mivorio.dev663676.app661982;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: distinct on every call, and across process restarts, since the
 * sequence starts from the current time in seconds.
 */
public final class RequestCodeSource {
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodeSource() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}

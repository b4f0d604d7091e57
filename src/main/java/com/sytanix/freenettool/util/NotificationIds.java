package com.sytanix.freenettool.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each notification its own id, so a new one never replaces an earlier one.
 */
public class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}

package com.sytanix.freenettool;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Waits for the blog stand-in that Maven starts, and for work on the main looper. */
public final class BlogServer {
    private BlogServer() {
    }

    public static void await() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("blog.example", 443), 1000);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for about the given time, so that answers on their way arrive. */
    public static void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}

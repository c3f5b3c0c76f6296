package com.zenratra.pos_android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.net.Socket;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/** Helpers of the cafe tests: waiting for AsyncTasks, and a printer stand-in socket. */
final class CafeTestUtil {
    private CafeTestUtil() {
    }

    /** Idles the main looper until the condition holds (AsyncTasks run on a real background thread); fails after 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}

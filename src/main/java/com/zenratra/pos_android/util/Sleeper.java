/*
 * Pauses the current thread. An interrupt is printed and swallowed, so the caller cannot see it.
 */
package com.zenratra.pos_android.util;

public class Sleeper {

    private Sleeper() {
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

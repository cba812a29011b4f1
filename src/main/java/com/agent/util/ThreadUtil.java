package com.agent.util;

public class ThreadUtil {

    /**
     * Returns early, without throwing, when the thread is interrupted; the interrupt stays set.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Lets tests wait for background work whose results are posted to the main thread.
 */
package com.dratemex.socialgirls;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while background loads finish.
 */
final class MainLooper {

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds. Each round that finds the condition false first
        // runs everything queued on the main looper, so posted results can make it true. A
        // condition that is already true returns without idling.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

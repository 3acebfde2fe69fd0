package com.up.channel;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Bounded poll: advances Robolectric's clock (delayed posts on HandlerThreads) while real threads work. */
public class Poll {
    public static void until(Callable<Boolean> condition) throws InterruptedException {
        // At the default step of 100 ms, 600 steps cover up to 60 s of simulated time, and about
        // 12 s of real sleeping.
        until(condition, 100);
    }

    /** polls for at most 600 steps, each advancing the clock by stepMs (0: only what is due now) */
    public static void until(Callable<Boolean> condition, long stepMs) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (holds(condition)) {
                return;
            }
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            // The real sleep lets the background threads make progress between clock advances.
            Thread.sleep(20);
        }
        // One last check after the final step, so a condition that turns true on that step still
        // passes.
        assertTrue("condition not reached", holds(condition));
    }

    private static boolean holds(Callable<Boolean> condition) {
        // An exception counts as "not yet", for example when a list is read before its first
        // element arrives.
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }
}

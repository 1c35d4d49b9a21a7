/*
 * Checks that BlinkTimer runs its callback on the main looper twice a second, that a second start
 * adds no schedule, and that stop ends the ticks.
 */
package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
    @Test
    public void ticksTwiceASecondOnTheMainThreadUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(() -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            ticks.incrementAndGet();
        });

        timer.start();
        // Two seconds at 500 ms give 4 ticks; a doubled schedule would give 8.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks.get());

        timer.stop();
        // Two more seconds after stop add no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks.get());
    }
}

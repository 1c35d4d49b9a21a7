/*
 * Checks that TimeFormatter.format renders millisecond durations as m:ss below one hour and as
 * h:mm:ss from 3600000 on.
 */
package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void underAnHourIsMinutesAndSeconds() {
        // 999 ms still gives 0:00, so the part under a second is dropped.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("59:59", TimeFormatter.format(3599000));
    }

    @Test
    public void fromAnHourOnIsHoursMinutesAndSeconds() {
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("2:03:04", TimeFormatter.format(7384000));
    }
}

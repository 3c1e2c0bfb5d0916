/*
 * Checks TimestampFormatter's day count from 1 January 2000, and its packing of a date and time
 * into an int (day shifted left 17 bits, OR'd with second of day) and into four bytes.
 */
package com.telvidex.fleetgenius;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class TimestampFormatterTest {

    @Test
    public void daysCountFromTheStartOf2000AndClampEarlierDates() {
        assertEquals(0, TimestampFormatter.daysSinceEpoch2000(2000, 1, 1));
        // 2000 is a leap year, so 31 January days plus 29 February days give 60.
        assertEquals(60, TimestampFormatter.daysSinceEpoch2000(2000, 3, 1));
        // Dates before 2000 clamp to day 0.
        assertEquals(0, TimestampFormatter.daysSinceEpoch2000(1999, 12, 31));
    }

    @Test
    public void aKnownDateAndTimePacksToItsIntAndBytes() {
        // 2024-03-15 is day 8840; 13:45:30 is second 49530.
        final int packed = (8840 << 17) | 49530;
        assertEquals(packed, TimestampFormatter.packTimestamp(2024, 3, 15, 13, 45, 30));
        final Calendar calendar = Calendar.getInstance();
        // Calendar months count from zero, hence MARCH.
        calendar.set(2024, Calendar.MARCH, 15, 13, 45, 30);
        // These are the packed int 0x4510C17A, most significant byte first.
        assertArrayEquals(new byte[] {(byte) 0x45, (byte) 0x10, (byte) 0xC1, (byte) 0x7A},
                TimestampFormatter.toPackedBytes(calendar));
    }
}

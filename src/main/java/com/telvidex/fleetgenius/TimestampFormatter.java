/*
 * Converts calendar dates and times into day counts, seconds of day, a packed integer timestamp
 * and its bytes, and formats times as text in a compact and a display pattern.
 */
package com.telvidex.fleetgenius;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimestampFormatter {
    private static final SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

    public static int julianDay(int year, int month, int day){
        // Integer Julian day number for a 1-based month, relying on Java division truncating
        // toward zero. For 2000-01-01, (month-14)/12 is -1, giving 1 + 2483334 + 336 - 51 - 32075
        // = 2451545.
        return day + (1461*(year + 4800 + (month - 14) / 12))/4 + (367*(month - 2 - 12*((month-14)/12)))/12 - (3*((year + 4900 + (month - 14)/12)/100))/4 - 32075;
    }

    // Days since 2000-01-01 (Julian day 2451545), clamped at zero
    public static short daysSinceEpoch2000(int year, int month, int day) {
        int dayNumber = julianDay(year, month, day);
        if (dayNumber >= 2451545) {
            return (short)(dayNumber - 2451545);
        } else {
            return 0;
        }
    }

    public static int toSeconds (int hour, int minute, int second) {
        return hour * 3600 + minute * 60 + second;
    }

    // Day count in the upper bits, seconds of the day in the lower 17 bits
    public static int packTimestamp (int year, int month, int day,
                                     int hour, int minute, int second) {
        // Seconds of day top out at 86399, below 2^17 = 131072, so they fit under the day count.
        // Example: 2000-01-02 12:00:00 gives (1 << 17) | 43200 = 174272.
        return (daysSinceEpoch2000(year, month, day) << 17) | toSeconds(hour, minute, second);
    }

    public static byte[] toPackedBytes(Calendar theTime) {
        // Calendar.MONTH is zero-based, so one is added before calling julianDay.
        return PacketCodec.toBytes(packTimestamp(
            theTime.get(Calendar.YEAR), theTime.get(Calendar.MONTH) + 1, theTime.get(Calendar.DAY_OF_MONTH),
            theTime.get(Calendar.HOUR_OF_DAY), theTime.get(Calendar.MINUTE), theTime.get(Calendar.SECOND)
        ));
    }

    public static String formatCompact(Calendar theTime) {
        return compactFormat.format(theTime.getTime());
    }

    public static String formatDisplay(Calendar theTime) {
        return displayFormat.format(theTime.getTime());
    }
}

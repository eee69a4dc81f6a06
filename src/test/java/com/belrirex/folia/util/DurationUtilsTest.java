package com.belrirex.folia.util;

import static com.belrirex.folia.util.DurationUtils.formatDuration;
import static com.belrirex.folia.util.DurationUtils.parseDuration;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DurationUtilsTest {

    /** Units s to w in any case; "0" and whatever cannot be read give 0 (refused, or "never"). */
    @Test
    void parsesEachUnitAndGivesZeroForTheRest() {
        assertEquals(30_000L, parseDuration("30s"));
        assertEquals(600_000L, parseDuration("10m"));
        assertEquals(21_600_000L, parseDuration("6H"));
        // 30 days, 2 592 000 000 ms, is past the int range, so the result must be a long.
        assertEquals(2_592_000_000L, parseDuration("30d"));
        assertEquals(1_209_600_000L, parseDuration("2w"));
        // A bare number, a negative value, compound units, an overflowing count and null all give
        // 0.
        for (String unreadable : new String[] {"0", "", "soon", "10", "1x", "-5m", "1h30m", "99999999999999999999d", null}) {
            assertEquals(0L, parseDuration(unreadable), unreadable);
        }
    }

    /** Zero parts left out; a remaining time just gone negative reads as 0s. */
    @Test
    void formatsShortTextAndNeverNegative() {
        // 86 400 000 + 7 200 000 + 180 000 + 4 000 = 93 784 000 ms.
        assertEquals("1d 2h 3m 4s", formatDuration(93_784_000L));
        assertEquals("10m", formatDuration(600_000L));
        assertEquals("0s", formatDuration(-1_500L));
    }
}

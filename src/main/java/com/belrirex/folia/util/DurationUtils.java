package com.belrirex.folia.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads durations such as 30s, 10m, 6h, 7d or 2w and writes milliseconds back as short text.
 */
public class DurationUtils {

    /**
     * Exactly one number and one unit. Combinations such as "1h30m" do not match and give 0.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+)([smhdw])");

    /**
     * Parses one number followed by one unit (s, m, h, d, w; case-insensitive) to milliseconds.
     * "0", an empty or null string and anything else it cannot read give 0, which tempban and
     * tempmute refuse and which the warning expiry reads as "never".
     */
    public static long parseDuration(String input) {
        if (input == null) {
            return 0;
        }
        // The input is trimmed and lower-cased so " 10M " reads as ten minutes. Locale.ROOT keeps
        // the lower-casing the same on every server locale.
        Matcher matcher = DURATION_PATTERN.matcher(input.trim().toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            return 0;
        }
        long unitMs;
        switch (matcher.group(2)) {
            case "s": unitMs = 1000L; break;
            case "m": unitMs = 60_000L; break;
            case "h": unitMs = 3_600_000L; break;
            case "d": unitMs = 86_400_000L; break;
            // Only "w" can reach here, because the pattern allows just s, m, h, d and w.
            default: unitMs = 604_800_000L; break;
        }
        try {
            // For example, "2w" gives 2 × 604,800,000 = 1,209,600,000 ms. Digits beyond the long
            // range throw NumberFormatException, and a product beyond it throws
            // ArithmeticException.
            return Math.multiplyExact(Long.parseLong(matcher.group(1)), unitMs);
        } catch (ArithmeticException | NumberFormatException e) {
            // A number too large to hold is as unreadable as a wrong unit.
            return 0;
        }
    }

    /**
     * Formats milliseconds as "1d 2h 3m 4s", leaving out zero parts. A remaining time that has
     * just gone negative reads as "0s".
     */
    public static String formatDuration(long millis) {
        // Negative input is clamped and sub-second rest is dropped. For example, 90,061,000 ms is
        // 90,061 s, which gives "1d 1h 1m 1s".
        long seconds = Math.max(0, millis) / 1000;
        long days = seconds / 86_400;
        long hours = seconds % 86_400 / 3_600;
        long minutes = seconds % 3_600 / 60;
        long secs = seconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        // This line writes "0s" when nothing else was written, for example for 999 ms. When
        // seconds are zero, the trim removes the trailing space, so 3,600,000 ms gives "1h".
        if (secs > 0 || sb.length() == 0) sb.append(secs).append("s");
        return sb.toString().trim();
    }
}

package com.belrirex.folia.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Formats timestamps for chat output.
 */
public class DateUtils {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves every caller.
     */
    private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Formats epoch milliseconds as "2024-05-01 14:30" in the server's time zone.
     */
    public static String formatForDisplay(long epochMillis) {
        // The zone is read on every call, so a change to the JVM default zone applies at once.
        return DISPLAY_FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }
}

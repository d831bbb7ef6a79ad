package dev.zentetix.crafterslogin.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class TimeFormatter {

    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Formats an epoch-millisecond timestamp as a local date and time.
     *
     * @param timestamp Milliseconds since the epoch; 0 or less means never set
     * @return e.g. "2024-05-01 18:30:12", or "Never"
     */
    public static String formatTimestamp(long timestamp) {
        if (timestamp <= 0) {
            return "Never";
        }
        return FORMAT.format(Instant.ofEpochMilli(timestamp));
    }
}

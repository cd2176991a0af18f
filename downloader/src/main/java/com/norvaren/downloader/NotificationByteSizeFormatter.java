package com.norvaren.downloader;

import java.util.Locale;

/** A byte count as text in its own unit: "512 B", "1.5 KB", "20.0 MB", "1.2 GB". */
final class NotificationByteSizeFormatter {

    private static final String[] UNITS = {"KB", "MB", "GB"};

    private NotificationByteSizeFormatter() {}

    static String format(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024.0 && unit < UNITS.length - 1) {
            value /= 1024.0;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }
}

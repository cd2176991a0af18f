package com.norvaren.downloader;

/**
 * A dismissal of the progress notification by the user stops its reposts until the next
 * presentation begins.
 */
final class ProgressNotificationDismissState {

    private static volatile boolean sDismissed = false;

    private ProgressNotificationDismissState() {}

    /** A new presentation (foreground promotion or worker start) may show the notification again. */
    static void beginPresentation() {
        sDismissed = false;
    }

    static void markDismissed() {
        sDismissed = true;
    }

    static boolean shouldRefresh() {
        return !sDismissed;
    }
}

/*
 * Works out how many body bytes an HTTP response promises and judges the bytes actually received
 * against that promise. parsePromisedBodyLength turns the status, method and framing headers into
 * a byte count, or -1 when nothing is promised. reconcile then maps that count and the received
 * count to a Verdict, where a negative promise always gives NO_PROMISE.
 */
package com.norvaren.downloader;

final class FrameLengthPolicy {
    enum Verdict { NO_PROMISE, MATCH, SHORTFALL, OVERRUN }

    private FrameLengthPolicy() {}

    /**
     * Only 200 and 206 can promise a length, and HEAD or any non-blank Transfer-Encoding cancels
     * it. A valid Content-Length wins; only a 206 falls back to the Content-Range span.
     */
    static long parsePromisedBodyLength(int status, String method, String contentLength,
                                        String transferEncoding, String contentRange) {
        if (status != 200 && status != 206) return -1;
        if (method != null && method.equalsIgnoreCase("HEAD")) return -1;
        if (transferEncoding != null && !transferEncoding.trim().isEmpty()) return -1;
        if (contentLength != null) {
            Long content = parseStrictDigits(trimOws(contentLength));
            if (content != null) return content;
            // A malformed Content-Length on a 200 ends the search with -1, so Content-Range is
            // never consulted for it.
            if (status != 206) return -1;
        }
        if (status == 206 && contentRange != null) {
            Long span = parseContentRangeSpan(contentRange);
            if (span != null) return span;
        }
        return -1;
    }

    /**
     * For "bytes 0-499/1000" the start is 0 and the end is 499, which gives a span of 500. Without
     * a slash the end runs to the string's end, and an end below the start gives null.
     */
    static Long parseContentRangeSpan(String value) {
        if (value == null) return null;
        int space = value.indexOf(' ');
        if (space < 0) return null;
        int dash = value.indexOf('-', space + 1);
        if (dash < 0) return null;
        int slash = value.indexOf('/', dash + 1);
        Long start = parseStrictDigits(value.substring(space + 1, dash));
        Long end = slash < 0
            ? parseStrictDigits(value.substring(dash + 1))
            : parseStrictDigits(value.substring(dash + 1, slash));
        if (start == null || end == null || end < start) return null;
        return end - start + 1L;
    }

    static Long parseStrictDigits(String value) {
        // The 15-digit cap keeps any accepted value far below Long.MAX_VALUE. Signs, spaces and an
        // empty string are rejected, so the result is never negative.
        if (value == null || value.isEmpty() || value.length() > 15) return null;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') return null;
        }
        try { return Long.parseLong(value); }
        catch (NumberFormatException e) { return null; }
    }

    static Verdict reconcile(long promised, long received) {
        if (promised < 0) return Verdict.NO_PROMISE;
        // For example, a promise of 500 with 400 received gives SHORTFALL, and 600 received gives
        // OVERRUN.
        if (received == promised) return Verdict.MATCH;
        return received < promised ? Verdict.SHORTFALL : Verdict.OVERRUN;
    }

    /**
     * Only spaces and tabs are trimmed; other whitespace stays and then fails the digit check.
     */
    private static String trimOws(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && (value.charAt(start) == ' ' || value.charAt(start) == '\t')) start++;
        while (end > start && (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == '\t')) end--;
        return value.substring(start, end);
    }
}

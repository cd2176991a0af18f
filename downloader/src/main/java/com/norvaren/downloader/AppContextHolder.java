package com.norvaren.downloader;

import android.content.Context;

/**
 * App-wide {@link Context} for actions that run with no {@code Activity} in hand.
 * Only the application context is stored, so no {@code Activity} is ever held by
 * this static field.
 *
 * <p>{@link #set(Context)} captures it from whatever context is handed in;
 * {@link #get()} falls back to {@code ActivityThread.currentApplication()} and
 * {@code AppGlobals.getInitialApplication()}. Best-effort throughout: every
 * failure returns null.
 */
final class AppContextHolder {
    private static volatile Context sAppContext;

    private AppContextHolder() {
    }

    /** Remembers the application context derivable from {@code ctx} (no-op if one is already stored). */
    static void set(Context ctx) {
        // The first non-null context wins, and later calls never replace it. Only
        // getApplicationContext() is stored, so an Activity passed in is never kept.
        if (ctx == null || sAppContext != null) return;
        sAppContext = ctx.getApplicationContext();
    }

    /** The captured application context, lazily resolved via reflection when nothing was registered. Never an {@code Activity}. */
    static Context get() {
        Context c = sAppContext;
        if (c != null) return c;
        Context app = viaReflection("android.app.ActivityThread", "currentApplication");
        if (app == null) {
            app = viaReflection("android.app.AppGlobals", "getInitialApplication");
        }
        if (app != null) {
            // Upgrade to the process-scoped application context (no leak).
            sAppContext = app.getApplicationContext();
            return sAppContext;
        }
        return null;
    }

    /** Invokes a single static no-arg method that yields a {@link Context}, or null on any failure. */
    private static Context viaReflection(String cls, String method) {
        try {
            // invoke(null) works because the target method is static. A result that is not a
            // Context is treated as no result.
            Object o = Class.forName(cls).getMethod(method).invoke(null);
            return (o instanceof Context) ? (Context) o : null;
        } catch (Throwable t) {
            return null;
        }
    }
}

package com.norvaren.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the download progress {@link Notification}.
 *
 * All methods are best-effort: any failure degrades to a fallback value or
 * null rather than throwing, so a notification problem can never kill a
 * download.
 */
final class DownloadNotifier {

    private static final String TAG = "MGRP";

    /** Notification channel used for the progress read-out. */
    static final String CHANNEL_ID = "mgrp_bg_download";

    /** Notification id used for the ongoing progress notification ("MGRP" in ASCII). */
    static final int NOTIFICATION_ID = 0x4D475250;

    /**
     * Notification id for the one-shot completion notification, kept distinct
     * from the ongoing progress notification id.
     */
    static final int COMPLETED_NOTIFICATION_ID = 0x4D475251;

    /**
     * Foreground service type: dataSync on API 29+, where
     * {@code foregroundServiceType} exists, and 0 on older API levels.
     */
    static final int FG_SERVICE_TYPE = Build.VERSION.SDK_INT >= 29
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        : 0;

    /** Progress-poll cadence for the notification (ms). */
    static final long POLL_INTERVAL_MS = 3000L;

    /** Cached app launcher icon so we don't re-resolve it on every poll tick. */
    private static volatile Bitmap sAppIcon;
    /**
     * Written after sAppIcon, so a thread that reads true through this volatile also sees the
     * bitmap.
     */
    private static volatile boolean sAppIconResolved = false;

    /** Whether the download is currently paused; drives the paused status text and the Pause/Resume label. */
    static final AtomicBoolean sPaused = new AtomicBoolean(false);

    private DownloadNotifier() {}

    // ---- core-returned values (graceful defaults) ----------------------------

    /** Whether to show the notification, from the native core (default true). */
    static boolean resolveShowNotification() {
        try {
            // Catches Throwable so an unloaded native library (UnsatisfiedLinkError) yields the
            // default instead of failing the notification.
            return MgrpNative.nativeGetShowNotification();
        } catch (Throwable t) {
            return true; // no core value => default
        }
    }

    /**
     * The notification title, preferring the native core's value. Only when the
     * core returns no name does it fall back to the app's label via
     * {@code PackageManager}.
     */
    static String resolveTitle(Context ctx) {
        try {
            String core = MgrpNative.nativeGetNotificationName();
            // An empty name counts as no name.
            if (core != null && !core.isEmpty()) return core;
        } catch (Throwable ignored) {
            // fall through to the app-label fallback
        }
        return resolveAppLabel(ctx);
    }

    /** Progress snapshot of the active download from the native core, or null when unavailable. */
    static long[] activeProgress() {
        try {
            return MgrpNative.nativeGetActiveProgress();
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- notification builders -----------------------------------------------

    static Notification buildProgress(Context ctx, String taskName, long downloaded, long total) {
        // Ensured before building, since on API 26+ a notification posted to a channel that does
        // not exist is not shown.
        ensureChannel(ctx);
        boolean isPaused = sPaused.get();
        // total<=0 means the size is unknown: show an indeterminate progress bar
        // rather than a meaningless 0%.
        boolean unknownTotal = total <= 0L;
        // Example: downloaded 512, total 2048 gives 25. The clamp keeps the result in 0..100, so
        // downloaded greater than total shows 100.
        int percent = unknownTotal ? 0 : (int) Math.max(0L, Math.min(100L, downloaded * 100L / total));
        String title = (taskName != null) ? taskName : channelName(ctx);
        // Paused wins over the unknown-size text. The downloading text appears only when running
        // with a known total.
        String statusText = isPaused ? ctx.getString(R.string.mgrp_notif_paused)
            : (unknownTotal ? ctx.getString(R.string.mgrp_notif_bg_in_progress)
                : ctx.getString(R.string.mgrp_notif_downloading));
        // Size text: "downloaded/total", each value in its own unit, or empty
        // while the total is unknown.
        String sizeText = unknownTotal
            ? ""
            : NotificationByteSizeFormatter.format(downloaded) + "/" + NotificationByteSizeFormatter.format(total);

        RemoteViews view = buildContentView(ctx, title, sizeText, statusText, percent, unknownTotal, isPaused, /*completed=*/false);
        // Reposted under one id on every poll. setOnlyAlertOnce keeps updates after the first from
        // alerting again.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // Dismissal is reported to the action receiver.
            .setDeleteIntent(buildDismissIntent(ctx))
            .setCustomContentView(view)
            .setCustomBigContentView(view);
        PendingIntent content = buildContentIntent(ctx);
        if (content != null) b.setContentIntent(content);
        return b.build();
    }

    static Notification buildInitial(Context ctx, String title) {
        // -1 for both values marks the size as unknown: an indeterminate bar and empty size text.
        return buildProgress(ctx, title, -1L, -1L);
    }

    static void postCompleted(Context ctx, String title) {
        try {
            ensureChannel(ctx);
            // The completed view hides the size, status, bar and action, so the empty texts and 0
            // percent never show.
            RemoteViews view = buildContentView(ctx, (title != null) ? title : channelName(ctx), "", "", 0, false, false, /*completed=*/true);
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(false)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setCustomContentView(view)
                .setCustomBigContentView(view);
            PendingIntent content = buildContentIntent(ctx);
            if (content != null) b.setContentIntent(content);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // The ongoing notification is cancelled, and the result is posted under its own
                // id. Later progress posts then cannot overwrite the completion.
                nm.cancel(NOTIFICATION_ID);
                nm.notify(COMPLETED_NOTIFICATION_ID, b.build());
            }
        } catch (Throwable t) {
            Log.w(TAG, "DownloadNotifier.postCompleted failed", t);
        }
    }

    /**
     * Builds the custom {@link RemoteViews} used for both the collapsed and the
     * expanded notification: app icon, title, progress bar with size and status
     * texts, or a single result line when {@code completed}.
     */
    private static RemoteViews buildContentView(Context ctx, String desc, String sizeText, String statusText,
                                                int progressPct, boolean unknownTotal, boolean isPaused,
                                                boolean completed) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.mgrp_download_notification);
        rv.setTextViewText(R.id.mgrp_download_desc, desc);

        // Left icon: the host app's icon as a Bitmap; falls back to a system
        // download icon when it cannot be resolved.
        Bitmap appIcon = resolveAppIcon(ctx);
        if (appIcon != null) {
            rv.setImageViewBitmap(R.id.mgrp_download_icon, appIcon);
        } else {
            rv.setImageViewResource(R.id.mgrp_download_icon,
                completed ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download);
        }

        if (completed) {
            rv.setTextViewText(R.id.mgrp_download_result, ctx.getString(R.string.mgrp_notif_completed));
            rv.setViewVisibility(R.id.mgrp_download_result, View.VISIBLE);
            rv.setViewVisibility(R.id.mgrp_download_text, View.GONE);
            rv.setViewVisibility(R.id.mgrp_download_progress, View.GONE);
            rv.setViewVisibility(R.id.mgrp_download_action, View.GONE);
        } else {
            rv.setViewVisibility(R.id.mgrp_download_result, View.GONE);
            rv.setViewVisibility(R.id.mgrp_download_text, View.VISIBLE);
            rv.setTextViewText(R.id.mgrp_download_size, sizeText); // "downloaded/total" (or "" while total unknown)
            rv.setTextViewText(R.id.mgrp_download_status, statusText);
            rv.setViewVisibility(R.id.mgrp_download_progress, View.VISIBLE);
            // Indeterminate only while the total is unknown and the download is running. A paused
            // download of unknown size shows a still bar at 0.
            rv.setProgressBar(R.id.mgrp_download_progress, 100, progressPct, unknownTotal && !isPaused);

            // Pause/Resume action, dispatched to MGRPNotificationActionReceiver.
            String actionText = isPaused ? ctx.getString(R.string.mgrp_notif_resume)
                : ctx.getString(R.string.mgrp_notif_pause);
            rv.setTextViewText(R.id.mgrp_download_action, actionText);
            rv.setViewVisibility(R.id.mgrp_download_action, View.VISIBLE);
            String action = isPaused
                ? MGRPNotificationActionReceiver.ACTION_RESUME
                : MGRPNotificationActionReceiver.ACTION_PAUSE;
            // Each action has its own request code (pause 1, resume 2, dismiss 3), keeping the
            // PendingIntents separate under FLAG_UPDATE_CURRENT.
            int reqCode = isPaused ? 2 : 1;
            PendingIntent pi = buildActionIntent(ctx, action, reqCode);
            rv.setOnClickPendingIntent(R.id.mgrp_download_action, pi);
        }
        return rv;
    }

    // ---- host rendering plumbing ---------------------------------------------

    /** The host app's display label (from PackageManager); falls back to the channel name. */
    private static String resolveAppLabel(Context ctx) {
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
            CharSequence label = ctx.getPackageManager().getApplicationLabel(ai);
            if (label != null && label.length() > 0) return label.toString();
        } catch (Throwable ignored) {
        }
        return channelName(ctx);
    }

    private static String channelName(Context ctx) {
        try {
            return ctx.getString(R.string.mgrp_notif_channel_name);
        } catch (Throwable t) {
            // A literal fallback for when the string resource cannot be read.
            return "Background download";
        }
    }

    /** The tap intent: the host app's launcher Activity, or null when none is available. */
    private static PendingIntent buildContentIntent(Context ctx) {
        try {
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (launch == null) return null;
            // NEW_TASK is required because the launch comes from a notification, outside any
            // Activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_IMMUTABLE exists from API 23. Newer targets must state mutability explicitly
            // when creating a PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            return PendingIntent.getActivity(ctx, 0, launch, flags);
        } catch (Throwable t) {
            return null;
        }
    }

    private static PendingIntent buildActionIntent(Context ctx, String action, int requestCode) {
        // Explicit broadcast to the library's own action receiver, restricted to this package.
        Intent intent = new Intent(ctx, MGRPNotificationActionReceiver.class).setAction(action);
        intent.setPackage(ctx.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(ctx, requestCode, intent, flags);
    }

    /** Broadcast sent when the user dismisses the notification. */
    private static PendingIntent buildDismissIntent(Context ctx) {
        return buildActionIntent(ctx, MGRPNotificationActionReceiver.ACTION_DISMISSED, 3);
    }

    /// The host app's launcher icon, turned into a Bitmap for the left-hand slot.
    /// Cached once successfully resolved; returns null when it cannot be resolved.
    /// Failures are not cached, so a later call can try again.
    private static Bitmap resolveAppIcon(Context ctx) {
        // Fast path once an icon has been resolved. Concurrent first calls may both resolve, and
        // the last one stored wins.
        if (sAppIconResolved) return sAppIcon;
        Bitmap resolved = null;
        try {
            Drawable d = ctx.getPackageManager().getApplicationIcon(ctx.getPackageName());
            resolved = drawableToBitmap(d);
        } catch (Throwable ignored) {
        }
        if (resolved != null) {
            sAppIcon = resolved;
            sAppIconResolved = true;
        }
        return resolved;
    }

    /** Rasterizes a Drawable into a Bitmap (reuses the original Bitmap directly if it is a BitmapDrawable; 96px per side when the size is unknown). */
    private static Bitmap drawableToBitmap(Drawable d) {
        if (d == null) return null;
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            // A BitmapDrawable without a bitmap falls through to rasterizing.
            if (b != null) return b;
        }
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, so a 96x96 canvas is used instead.
        if (w <= 0) w = 96;
        if (h <= 0) h = 96;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bm;
    }

    static void ensureChannel(Context ctx) {
        // Notification channels exist from API 26. Older levels post without one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creation is skipped when the channel exists, so a changed name or importance here
            // does not reach devices that already have the channel.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    channelName(ctx),
                    NotificationManager.IMPORTANCE_LOW));
            }
        }
    }
}

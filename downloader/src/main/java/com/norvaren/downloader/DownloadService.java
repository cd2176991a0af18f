package com.norvaren.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background download service.
 *
 * <p>Monitors the native background download state and stops itself once
 * the background episode ends. It is promoted to a foreground service while
 * the app is in the background and demoted again when the app returns.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #onStartCommand} — registers lifecycle listener, may
 *       promote to foreground, starts the monitor thread.</li>
 *   <li>Monitor thread polls every 3 s until the episode ends.</li>
 *   <li>On completion: posts the completion notification if foreground,
 *       reports the finish, stops foreground and calls
 *       {@code stopSelf()}.</li>
 * </ol>
 */
public class DownloadService extends Service {

    private static final String TAG = "MGRP";

    /**
     * Same ID as DownloadWorker's progress notification, so the service and the worker post,
     * update and cancel one shared notification.
     */
    private static final int NOTIF_ID_PROGRESS = DownloadNotifier.NOTIFICATION_ID;

    /**
     * Flipped on the first {@link #onStartCommand} and left set after the
     * drain ends. Guards against spawning a second monitor thread when the
     * system redelivers intents or re-starts this service.
     */
    private final AtomicBoolean mMonitorStarted = new AtomicBoolean(false);

    /** One-shot guard for {@link #reportFinished()}. */
    private final AtomicBoolean mFinishedReported = new AtomicBoolean(false);

    /** Background monitor loop handle; non-null once {@code mMonitorStarted} flips. */
    private volatile Thread mMonitorThread;

    /** Set by {@code onDestroy} to make the monitor loop exit. */
    private volatile boolean mStopRequested = false;

    /**
     * Value from the latest start intent's "mgrp_host_gen" extra. It is handed to
     * DownloadScheduler.onServiceFinished exactly once.
     */
    private volatile int mHostGen = 0;

    /**
     * True iff this service is currently promoted to a foreground
     * service. Flipped via {@link #promoteToForeground()} /
     * {@link #demoteFromForeground()}.
     */
    private final AtomicBoolean mIsForeground = new AtomicBoolean(false);

    /**
     * Listener registered with {@link AppStatusManager} for the
     * service's lifetime. Promotes on BACKGROUND, demotes otherwise.
     */
    private final AppStatusManager.AppSwitchListener mAppSwitchListener =
            new AppStatusManager.AppSwitchListener() {
                @Override
                public void onStatusChanged(AppStatusManager.AppStatus status) {
                    if (status == AppStatusManager.AppStatus.BACKGROUND) {
                        promoteToForeground();
                    } else {
                        demoteFromForeground();
                    }
                }
            };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MgrpNative.ensureLoaded();
        if (intent != null) {
            // The current value is the default, so a start intent without the extra keeps the
            // earlier value.
            mHostGen = intent.getIntExtra(DownloadScheduler.KEY_HOST_GEN, mHostGen);
        }
        /*
         * Register the lifecycle listener first, then probe the current
         * status and promote immediately if the app is already in
         * BACKGROUND.
         */
        AppStatusManager.getInstance().addListener(mAppSwitchListener);
        // The listener is registered before this probe, so a switch to BACKGROUND after the probe
        // is still delivered. If both fire, promoteToForeground ignores the second call.
        if (AppStatusManager.getInstance().getStatus()
                == AppStatusManager.AppStatus.BACKGROUND) {
            promoteToForeground();
        }

        if (mMonitorStarted.compareAndSet(false, true)) {
            mMonitorThread = new Thread(this::monitorLoop, "mgrp-bg-service");
            mMonitorThread.start();
        }
        // Not sticky: the system does not restart the service after the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Notification settings are read once per loop. State 1 keeps polling, 2 means all finished, 3
     * means the episode ended without full success, and anything else exits. The lease is closed
     * before teardown runs.
     */
    private void monitorLoop() {
        Context ctx = getApplicationContext();
        boolean showNotification = DownloadNotifier.resolveShowNotification();
        String notifTitle = DownloadNotifier.resolveTitle(ctx);
        try (BackgroundTerminalConsumer.Lease terminal = BackgroundTerminalConsumer.acquire()) {
            while (!mStopRequested) {
                int state;
                try {
                    state = terminal.take(MgrpNative::nativeTakeBackgroundDownloadState);
                } catch (UnsatisfiedLinkError e) {
                    Log.w(TAG, "DownloadService: native library not loaded", e);
                    break;
                }
                if (state == 2) {
                    Log.i(TAG, "bg_service: all downloads finished");
                    // The completion notice is posted only while foreground. Otherwise the app is
                    // visible and no progress notification was shown.
                    if (showNotification && mIsForeground.get()) {
                        DownloadNotifier.postCompleted(ctx, notifTitle);
                    }
                    break;
                } else if (state == 3) {
                    Log.w(TAG, "bg_service: background episode ended without all downloads succeeding");
                    break;
                } else if (state != 1) {
                    // No proven active background download -- nothing to wait on; exit rather than hang.
                    Log.w(TAG, "bg_service: no proven background episode terminal (state=" + state + ")");
                    break;
                }
                if (showNotification && mIsForeground.get()) {
                    refreshNotification(ctx, notifTitle);
                }
                try {
                    Thread.sleep(DownloadNotifier.POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. onDestroy interrupts this thread to cut the 3 s
                    // sleep short.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        teardown();
    }

    /**
     * Re-post the progress notification via {@link NotificationManager#notify}
     * so its byte counts track live download progress. Called from the
     * monitor loop on each poll.
     */
    private void refreshNotification(Context ctx, String title) {
        // Checked again just before notify. A dismissal or a demote on another thread during the
        // build must not bring back a notification that was just removed.
        if (!ProgressNotificationDismissState.shouldRefresh()) return;
        try {
            // -1 means unknown and is passed on when no usable progress pair is available.
            long downloaded = -1;
            long total = -1;
            long[] progress = DownloadNotifier.activeProgress();
            if (progress != null && progress.length >= 2) {
                downloaded = progress[0];
                total = progress[1];
            }
            Notification n = DownloadNotifier.buildProgress(ctx, title, downloaded, total);
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && mIsForeground.get()
                    && ProgressNotificationDismissState.shouldRefresh()) {
                nm.notify(NOTIF_ID_PROGRESS, n);
            }
        } catch (Throwable t) {
            Log.w(TAG, "DownloadService.refreshNotification failed", t);
        }
    }

    /**
     * Promote this service to a foreground service. Called when the
     * {@link AppStatusManager} reports a BACKGROUND transition.
     *
     * <p>Idempotent: a second call while already foreground is a no-op.
     */
    private void promoteToForeground() {
        // The flag is claimed before startForeground, so concurrent BACKGROUND callbacks promote
        // at most once.
        if (!mIsForeground.compareAndSet(false, true)) return;
        Context ctx = getApplicationContext();
        String title = DownloadNotifier.resolveTitle(ctx);
        try {
            ProgressNotificationDismissState.beginPresentation();
            Notification n = DownloadNotifier.buildInitial(ctx, title);
            // The startForeground overload taking a service type exists only from API 29 (Q).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID_PROGRESS, n,
                        DownloadNotifier.FG_SERVICE_TYPE);
            } else {
                startForeground(NOTIF_ID_PROGRESS, n);
            }
        } catch (Throwable t) {
            // Roll back the flag so a future BACKGROUND transition gets another attempt.
            mIsForeground.set(false);
            Log.w(TAG, "DownloadService.promoteToForeground failed", t);
        }
    }

    /**
     * Reverse of {@link #promoteToForeground()}. Called when the
     * {@link AppStatusManager} reports a non-BACKGROUND transition.
     * Removes the progress notification.
     *
     * <p>Idempotent.
     */
    private void demoteFromForeground() {
        // Only the caller that flips true to false tears down, so concurrent demotes do the work
        // once.
        if (!mIsForeground.compareAndSet(true, false)) return;
        try {
            // STOP_FOREGROUND_REMOVE exists from API 24 (N). Older releases use the boolean form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            // Cancel explicitly as well so no stale progress notification stays behind.
            NotificationManager nm = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID_PROGRESS);
        } catch (Throwable t) {
            Log.w(TAG, "DownloadService.demoteFromForeground failed", t);
        }
    }

    /**
     * Report the finish, stop the foreground notification and request
     * {@link #stopSelf()}. Called from the monitor thread when its loop ends.
     */
    private void teardown() {
        // reportFinished shares a one-shot guard with onDestroy, so the scheduler hears of the
        // finish once, whichever path runs first.
        reportFinished();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        } catch (Throwable ignored) {}
        stopSelf();
    }

    private void reportFinished() {
        if (mFinishedReported.compareAndSet(false, true)) {
            DownloadScheduler.onServiceFinished(mHostGen);
        }
    }

    @Override
    public void onDestroy() {
        // Removed first so no promote can start after destruction begins.
        AppStatusManager.getInstance().removeListener(mAppSwitchListener);
        // Signal the monitor loop to exit.
        mStopRequested = true;
        Thread t = mMonitorThread;
        if (t != null) t.interrupt();
        reportFinished();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}

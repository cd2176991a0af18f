/*
 * Resumes or watches native background downloads as WorkManager foreground work and maps the
 * outcome to a Result. It first shows a progress notification under the ID shared with
 * DownloadService and asks the native side how many downloads are active. Only when none are
 * active does it dispatch unfinished sessions and open a window for their episode to start. It
 * then polls the terminal state through a lease: 2 succeeds, 3 fails, and any other state except 1
 * retries. Each state-1 poll refreshes the progress notification.
 */
package com.norvaren.downloader;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

/**
 * Background download resume job.
 */
public class DownloadWorker extends Worker {

    private static final String TAG = "MGRP";

    /**
     * Same ID as DownloadService's progress notification, so both update the same notification.
     */
    private static final int NOTIF_ID_PROGRESS = DownloadNotifier.NOTIFICATION_ID;

    /**
     * After a fresh resume the episode gets up to 120 s to start, polled every 250 ms, which is at
     * most 480 polls.
     */
    private static final long EPISODE_ARM_TIMEOUT_MS = 120_000L;
    private static final long EPISODE_ARM_POLL_MS = 250L;

    /**
     * Filled by initNotificationConfig. They start as shown-with-no-title until the first call.
     */
    private boolean  mShowNotification = true;
    private String   mNotifTitle       = null;

    public DownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        MgrpNative.ensureLoaded();

        // Must run before buildForegroundInfo, which reads mNotifTitle for the notification title.
        initNotificationConfig();

        // get() blocks until foreground is applied. A failure is only logged and the work
        // continues without foreground.
        try {
            // Marks a new presentation before the notification goes up, as
            // DownloadService.promoteToForeground does, so the later shouldRefresh checks in this
            // run apply to it.
            ProgressNotificationDismissState.beginPresentation();
            setForegroundAsync(buildForegroundInfo()).get();
        } catch (Throwable t) {
            Log.w(TAG, "DownloadWorker.setForegroundAsync failed", t);
        }

        String cacheRoot = resolveRootPath();
        int activeCount;
        try {
            // If the native library is missing here, the work fails outright. Once polling has
            // begun, the same error leads to a retry instead.
            activeCount = MgrpNative.nativeHasActiveDownloads();
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "DownloadWorker: native library not loaded", e);
            return Result.failure();
        }

        // Only read while awaitEpisode is true. For example, a resume at elapsedRealtime 10_000
        // gives a deadline of 130_000.
        long armDeadlineMs = 0;
        boolean awaitEpisode = false;
        // Resume only when nothing is active, so running downloads are monitored rather than
        // dispatched again.
        if (activeCount <= 0) {
            int dispatched;
            try {
                dispatched = MgrpNative.nativeResumeUnfinishedDownloads(cacheRoot);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "DownloadWorker: native library not loaded", e);
                return Result.failure();
            }
            // Negative means the restore failed and is retried. Zero means there is nothing to do.
            if (dispatched < 0) {
                Log.w(TAG, "headless_resume: restore failed (n=" + dispatched + "), retrying");
                return Result.retry();
            }
            if (dispatched == 0) {
                Log.i(TAG, "headless_resume: nothing to resume (n=" + dispatched + ")");
                return Result.success();
            }
            Log.i(TAG, "headless_resume: " + dispatched + " session(s) dispatched or already monitored, waiting...");
            awaitEpisode = true;
            armDeadlineMs = SystemClock.elapsedRealtime() + EPISODE_ARM_TIMEOUT_MS;
            // Settings are read again after dispatch, so later notifications use the values
            // current at this point.
            initNotificationConfig();
        } else {
            Log.i(TAG, "headless_resume: " + activeCount + " download(s) already active, monitoring (no re-resume)...");
        }

        // Try-with-resources closes the lease on every return from inside the loop, as well as on
        // normal exit.
        try (BackgroundTerminalConsumer.Lease terminal = BackgroundTerminalConsumer.acquire()) {
            while (!isStopped()) {
                int state;
                try {
                    state = terminal.take(MgrpNative::nativeTakeBackgroundDownloadState);
                } catch (UnsatisfiedLinkError e) {
                    Log.w(TAG, "DownloadWorker: native library unloaded mid-run", e);
                    return Result.retry();
                }
                if (state == 2) {
                    Log.i(TAG, "headless_resume: all downloads finished");
                    // Posted whenever notifications are enabled. Unlike DownloadService, this
                    // worker has no foreground flag to check.
                    if (mShowNotification) {
                        DownloadNotifier.postCompleted(getApplicationContext(), mNotifTitle);
                    }
                    return Result.success();
                }
                if (state == 3) {
                    Log.w(TAG, "headless_resume: background episode ended without all downloads succeeding");
                    return Result.failure();
                }
                // After a fresh resume, wait briefly for the background episode to start.
                if (awaitEpisode && (state == 0 || state == -1)
                        && SystemClock.elapsedRealtime() < armDeadlineMs) {
                    try {
                        Thread.sleep(EPISODE_ARM_POLL_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return Result.retry();
                    }
                    continue;
                }
                // This catches state 0 or -1 once the arm window has passed or was never opened.
                // For example, state 0 seen 121 s after dispatch lands here and retries.
                if (state != 1) {
                    Log.w(TAG, "headless_resume: no proven background episode terminal (state=" + state + "), retrying");
                    return Result.retry();
                }
                // After the first state 1 the arm window is closed for good, so a later 0 or -1
                // retries at once instead of waiting.
                awaitEpisode = false;
                if (mShowNotification) {
                    refreshProgressNotification();
                }
                try {
                    Thread.sleep(DownloadNotifier.POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before asking WorkManager to retry.
                    Thread.currentThread().interrupt();
                    return Result.retry();
                }
            }
        }

        // Reached only when WorkManager stopped the worker before a terminal state.
        Log.i(TAG, "headless_resume: stopped before completion, retrying");
        return Result.retry();
    }

    /**
     * Reads "mgrp_root_path" from the work's input data. The result is handed to
     * nativeResumeUnfinishedDownloads as the cache root.
     */
    private String resolveRootPath() {
        Data in = getInputData();
        String path = in.getString(DownloadScheduler.KEY_ROOT_PATH);
        // A missing or empty "mgrp_root_path" falls back to filesDir/DownloadCache_MGRP.
        if (path == null || path.isEmpty()) {
            File dir = new File(getApplicationContext().getFilesDir(),
                    "DownloadCache_MGRP");
            path = dir.getAbsolutePath();
        }
        return path;
    }

    private void initNotificationConfig() {
        mShowNotification = DownloadNotifier.resolveShowNotification();
        mNotifTitle       = DownloadNotifier.resolveTitle(getApplicationContext());
    }

    /**
     * Passes -1 for both counts, which marks progress as unknown for the initial notification.
     */
    private ForegroundInfo buildForegroundInfo() {
        return buildForegroundInfoWithProgress(-1, -1);
    }

    private ForegroundInfo buildForegroundInfoWithProgress(long downloaded, long total) {
        Notification n = DownloadNotifier.buildProgress(
                getApplicationContext(), mNotifTitle, downloaded, total);
        // Only API 29 and later accept a foreground service type, matching
        // DownloadService.promoteToForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(
                    NOTIF_ID_PROGRESS, n,
                    DownloadNotifier.FG_SERVICE_TYPE);
        }
        return new ForegroundInfo(NOTIF_ID_PROGRESS, n);
    }

    /**
     * Uses the same dismiss check as DownloadService.refreshNotification. A progress pair that is
     * missing or too short leaves both values at -1 (unknown).
     */
    private void refreshProgressNotification() {
        if (!ProgressNotificationDismissState.shouldRefresh()) return;
        try {
            long downloaded = -1;
            long total = -1;
            long[] progress = DownloadNotifier.activeProgress();
            if (progress != null && progress.length >= 2) {
                downloaded = progress[0];
                total = progress[1];
            }
            // Not awaited, unlike the first setForegroundAsync, so a slow update never delays
            // polling.
            setForegroundAsync(buildForegroundInfoWithProgress(downloaded, total));
        } catch (Throwable t) {
            // A failure here is only logged, so one bad refresh never ends the polling loop.
            Log.w(TAG, "DownloadWorker.refreshProgressNotification failed", t);
        }
    }
}

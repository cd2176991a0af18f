package com.norvaren.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Dispatch point for host-initiated background downloads. It only chooses and
 * starts the transport host; it never starts a download itself.
 *
 * <ul>
 *   <li><b>{@code balanced=true} &rarr; {@link DownloadWorker}</b> (WorkManager
 *       unique work).</li>
 *   <li><b>{@code balanced=false} &rarr; {@link DownloadService}</b>, started as
 *       a foreground Service when the app is in background on API 26+.</li>
 * </ul>
 */
public final class DownloadScheduler {
    public static final String KEY_HOST_GEN = "mgrp_host_gen";
    public static final String KEY_ROOT_PATH = "mgrp_root_path";
    public static final String UNIQUE_WORK_NAME = "mgrp_bg_download";
    private static final String TAG = "MGRP";

    // ---- service path state --------------------------------------------------

    /**
     * True while the {@link DownloadService} is the active transport. A new
     * service request while one is active is ignored.
     */
    private static boolean sServiceActive = false;

    /**
     * Generation for the service host; bumped on every start and stop so a stale
     * finish callback cannot clear the state of a newer host.
     */
    private static int sServiceGen = 0;

    private DownloadScheduler() { /* static dispatch only */ }

    /**
     * Dispatches a host-initiated background download to the chosen transport.
     * Every throwable is caught — scheduling must never crash the host.
     *
     * @param rootPath the root path forwarded to the host, or {@code null}.
     * @param unmeteredOnly if {@code true}, the Worker's network constraint is
     *                      {@link NetworkType#UNMETERED} rather than
     *                      {@link NetworkType#CONNECTED}. Ignored on the
     *                      Service path.
     * @param balanced {@code true} &rarr; {@code DownloadWorker};
     *                 {@code false} &rarr; {@code DownloadService}.
     */
    public static void enqueueBackgroundDownload(String rootPath, boolean unmeteredOnly, boolean balanced) {
        try {
            if (balanced) {
                // Every read and write of sServiceActive and sServiceGen happens under this class
                // monitor; the helper calls here run inside it. A check and the start that follows
                // it therefore cannot interleave with another request.
                synchronized (DownloadScheduler.class) {
                    // Mutually exclusive hosts: a Worker request stops an
                    // active Service first.
                    if (sServiceActive) {
                        stopServiceHost();
                    }
                    // Enqueued even when a worker is already active. With KEEP, that request is
                    // then a no-op.
                    enqueueWorkerHost(rootPath, unmeteredOnly);
                }
                return;
            }
            synchronized (DownloadScheduler.class) {
                // isWorkerActive can block for up to 2 seconds while this monitor is held.
                if (isWorkerActive() || sServiceActive) {
                    // A service request never overrides an active Worker or Service.
                    return;
                }
                startServiceHost(rootPath);
            }
        } catch (Throwable t) {
            Log.w(TAG, "DownloadScheduler.enqueueBackgroundDownload failed", t);
        }
    }

    // ---- worker (balanced) path ----------------------------------------------

    private static void enqueueWorkerHost(String rootPath, boolean unmeteredOnly) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(resolveNetworkType(unmeteredOnly))
            .setRequiresBatteryNotLow(true)
            .build();

        // The root path is forwarded unchanged; absent when null.
        Data.Builder data = new Data.Builder();
        if (rootPath != null) {
            data.putString(KEY_ROOT_PATH, rootPath);
        }

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadWorker.class)
            .setConstraints(constraints)
            .setInputData(data.build())
            .build();

        // KEEP: if the unique work is already queued/running, the new request is ignored.
        WorkManager.getInstance()
            .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }

    /** True iff the unique worker is ENQUEUED / RUNNING / BLOCKED. */
    private static boolean isWorkerActive() {
        try {
            // Bounded wait so the caller is never stalled indefinitely.
            List<WorkInfo> infos = WorkManager.getInstance()
                .getWorkInfosForUniqueWork(UNIQUE_WORK_NAME)
                .get(2, TimeUnit.SECONDS);
            // A null or empty list means no unique work exists, so the worker counts as inactive.
            if (infos == null) return false;
            for (WorkInfo info : infos) {
                WorkInfo.State s = info.getState();
                // SUCCEEDED, FAILED and CANCELLED are finished states, and they allow a Service to
                // start.
                if (s == WorkInfo.State.ENQUEUED
                    || s == WorkInfo.State.RUNNING
                    || s == WorkInfo.State.BLOCKED) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // If the probe fails, treat the worker as not active.
        }
        // A failed or timed-out probe counts as inactive, so the Service request goes ahead.
        return false;
    }

    // ---- service path --------------------------------------------------------

    private static void startServiceHost(String rootPath) {
        Context ctx = AppContextHolder.get();
        // Without a context nothing starts. sServiceActive stays false and the generation is not
        // bumped, so a later request can try again.
        if (ctx == null) {
            Log.w(TAG, "DownloadScheduler: no app context for basic-tier Service " +
                "(background keep-alive skipped; in-process download still runs)");
            return;
        }

        // The generation travels in the intent and comes back through onServiceFinished. Example:
        // start gives gen 1 and a stop bumps it to 2, so a late finish with 1 is ignored.
        int gen = ++sServiceGen;
        Intent intent = new Intent(ctx, DownloadService.class);
        if (rootPath != null) {
            intent.putExtra(KEY_ROOT_PATH, rootPath);
        }
        intent.putExtra(KEY_HOST_GEN, gen);

        // Reads BACKGROUND until AppStatusManager is initialized, which routes the start through
        // startForegroundService on API 26+.
        boolean inForeground = AppStatusManager.getInstance().getStatus()
            == AppStatusManager.AppStatus.FOREGROUND;
        try {
            // From the background, API 26+ requires a foreground-service start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !inForeground) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
            // Set only after the start call returned without throwing.
            sServiceActive = true;
        } catch (Throwable t) {
            // Mark inactive so a later request can retry.
            sServiceActive = false;
            Log.w(TAG, "DownloadScheduler.startServiceHost failed " +
                "(basic keep-alive skipped; in-process download still runs)", t);
        }
    }

    private static void stopServiceHost() {
        // Cleared and bumped before stopService, so the stopped host's finish callback no longer
        // matches and cannot clear state set by a later host.
        sServiceActive = false;
        sServiceGen++; // invalidate any in-flight callback from the prior host (gen guard)
        Context ctx = AppContextHolder.get();
        if (ctx != null) {
            try {
                ctx.stopService(new Intent(ctx, DownloadService.class));
            } catch (Throwable ignored) {
                // The gen bump already invalidates the prior host.
            }
        }
    }

    // ---- service-side hook ---------------------------------------------------

    /** Clears the single-active guard when the finishing service is the current generation. */
    static void onServiceFinished(int gen) {
        synchronized (DownloadScheduler.class) {
            // A finish from a superseded generation leaves the active flag alone.
            if (gen == sServiceGen) {
                sServiceActive = false;
            }
        }
    }

    /**
     * Maps the network policy onto the WorkManager network constraint:
     * <ul>
     *   <li>{@code true}  → {@link NetworkType#UNMETERED}.</li>
     *   <li>{@code false} → {@link NetworkType#CONNECTED}.</li>
     * </ul>
     */
    public static NetworkType resolveNetworkType(boolean unmeteredOnly) {
        return unmeteredOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED;
    }
}

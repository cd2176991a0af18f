package com.norvaren.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.norvaren.downloader.stub.MgrpCore;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host's side for Robolectric tests: a fresh process state, a network, and waiting. */
final class TestHost {
    private TestHost() {}

    /** Robolectric keeps static fields across tests; a real process starts with none of them set. */
    static void freshProcess() throws Exception {
        MgrpCore.reset();
        setStatic(AppContextHolder.class, "sAppContext", null);
        setStatic(AppStatusManager.class, "instance", null);
        setStatic(NetworkUtils.class, "sMonitoringActive", false);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("mgrp-rx-monitor".equals(t.getName())) {
                t.interrupt();
                t.join();
            }
        }
        setStatic(DownloadScheduler.class, "sServiceActive", false);
        DownloadNotifier.sPaused.set(false);
        ProgressNotificationDismissState.beginPresentation();
    }

    /** An unfinished download as the core leaves it: the first bytes of the file, and its record. */
    static void leaveUnfinished(File file, String url, byte[] head) throws Exception {
        Files.write(file.toPath(), head);
        Files.write(MgrpCore.recordOf(file).toPath(), url.getBytes(StandardCharsets.UTF_8));
    }

    /** WorkManager as Android tests initialise it, on its own threads; constraints are met through its TestDriver. */
    static void workManager(Context ctx) {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, new Configuration.Builder().build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    static void runWork(Context ctx) throws Exception {
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(uniqueWork(ctx).getId());
        await("the worker", () -> {
            try {
                return uniqueWork(ctx).getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    static WorkInfo uniqueWork(Context ctx) throws Exception {
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(DownloadScheduler.UNIQUE_WORK_NAME).get().get(0);
    }

    /** Makes the active network carry the given transport, or no network when transport is -1. */
    static void network(Context ctx, int transport) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (transport < 0) {
            shadowOf(cm).setDefaultNetworkActive(false);
            return;
        }
        shadowOf(cm).setDefaultNetworkActive(true);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Waits on the host's main thread, running what is posted to it meanwhile. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}

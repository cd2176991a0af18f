package com.norvaren.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.norvaren.downloader.stub.MgrpCore;

import java.lang.reflect.Field;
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
        setStatic(DownloadScheduler.class, "sServiceActive", false);
        DownloadNotifier.sPaused.set(false);
        ProgressNotificationDismissState.beginPresentation();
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

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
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

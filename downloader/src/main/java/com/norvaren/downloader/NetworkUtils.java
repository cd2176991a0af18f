/*
 * Reports the device's active network type and whether it can reach the internet through
 * ConnectivityManager. On API 23+ it reads network capabilities, and on older versions it falls
 * back to NetworkInfo. Any failure becomes UNKNOWN or false. registerNetworkChangeListener sends
 * the starting type to native code, then starts a system NetworkCallback and a daemon thread that
 * polls once a second. Both of these go through dispatchNetworkType, which forwards a type only
 * when it differs from sLastNetworkType. Each poll also pushes the global received-byte count to
 * native code, and once sMonitoringActive is set, later registration calls do nothing.
 */
package com.norvaren.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.os.Build;

/**
 * 网络相关工具类
 * 负责:
 * 1. 获取当前 Android 系统网络类型
 * 2. 检测网络是否可用
 * 3. 监听网络变化,通知 native 层
 * 4. 获取网络接收的总字节数
 */
public class NetworkUtils {

    /**
     * These codes are what native code receives. UNKNOWN (-1) means the lookup failed, which is
     * kept apart from NONE (0), meaning there is no active network.
     */
    public static final int NETWORK_TYPE_NONE = 0;
    public static final int NETWORK_TYPE_WIFI  = 1;
    public static final int NETWORK_TYPE_MOBILE = 2;
    public static final int NETWORK_TYPE_OTHER  = 3;
    public static final int NETWORK_TYPE_UNKNOWN = -1;

    // 上一次记录的网络类型,用于比较是否发生变化
    private static volatile int sLastNetworkType = NETWORK_TYPE_UNKNOWN;
    // 标记是否启动网络监听
    private static volatile boolean sMonitoringActive = false;

    private NetworkUtils() {}

    /**
     * 获取当前网络类型
     * API 23+: 使用 ConnectivityManager.getActiveNetwork() + getNetworkCapabilities()
     * API 23 以下: 使用 ConnectivityManager.getActiveNetworkInfo()
     *
     * @param context 上下文
     * @return 网络类型常量, 参考 NETWORK_TYPE_*
     */
    public static int getNetworkType(Context context) {
        // A null context gives UNKNOWN rather than NONE, so callers can tell "could not check"
        // apart from "offline".
        if (context == null) return NETWORK_TYPE_UNKNOWN;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm == null) return NETWORK_TYPE_UNKNOWN;

            // Only API 23 (M) and later provide getActiveNetwork, so older versions take the
            // NetworkInfo path below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork == null) return NETWORK_TYPE_NONE;

                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                // An active network whose capabilities cannot be read is reported as UNKNOWN, not
                // NONE.
                if (caps == null) return NETWORK_TYPE_UNKNOWN;

                // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular
                // transports counts as WIFI.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return NETWORK_TYPE_WIFI;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return NETWORK_TYPE_MOBILE;
                } else {
                    // 以太网、VPN 或其他传输方式
                    return NETWORK_TYPE_OTHER;
                }
            } else {
                @SuppressWarnings("deprecation")
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // A NetworkInfo that exists but is not connected still counts as NONE, matching
                // the null-network case on newer APIs.
                if (ni == null || !ni.isConnected()) return NETWORK_TYPE_NONE;
                switch (ni.getType()) {
                    case ConnectivityManager.TYPE_WIFI:   return NETWORK_TYPE_WIFI;
                    case ConnectivityManager.TYPE_MOBILE: return NETWORK_TYPE_MOBILE;
                    default:                               return NETWORK_TYPE_OTHER;
                }
            }
        } catch (Exception e) {
            // Any exception thrown by the system service becomes UNKNOWN instead of reaching the
            // caller.
            return NETWORK_TYPE_UNKNOWN;
        }
    }

    /**
     * 检查当前是否有可用网络
     *
     * @param context 上下文
     * @return true 表示有可用网络
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork == null) return false;
                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                // Only the INTERNET capability is checked, so the result reflects what the network
                // advertises, not a tested connection.
                return caps != null && caps.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                @SuppressWarnings("deprecation")
                NetworkInfo ni = cm.getActiveNetworkInfo();
                return ni != null && ni.isConnected();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取自开机以来网络接收的总字节数(全局)
     * 通过 TrafficStats API 获取
     * 若当前设备不支持统计则返回 0
     *
     * @return 接收字节数,若不支持返回 0
     */
    public static long getTotalRxBytes() {
        long bytes = TrafficStats.getTotalRxBytes();
        // UNSUPPORTED is mapped to 0, so callers and native code never see that sentinel as a byte
        // count.
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }

    /**
     * 注册网络变化监听器(启动后台线程轮询 + 系统 NetworkCallback)
     * 每当网络状态变化时调用 native 方法通知 native 层
     *
     * @param context 上下文
     */
    public static void registerNetworkChangeListener(final Context context) {
        // The first call sets the flag, and any later call returns here without registering a
        // second callback or thread.
        if (sMonitoringActive) return;
        sMonitoringActive = true;

        // 初始状态同步到 native
        int initType = getNetworkType(context);
        // The field is seeded before the callback and the thread start, so their first dispatch
        // sends only real changes.
        sLastNetworkType = initType;
        try {
            // If the native library is not loaded yet, the error is swallowed. sLastNetworkType is
            // already set, though, so this type is not resent until it changes (e.g. it stays 1
            // until Wi-Fi drops).
            nativeOnNetworkTypeChanged(initType);
        } catch (UnsatisfiedLinkError ignored) {
            // native 库尚未加载时忽略
        }

        // 注册系统级网络回调(API 21+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // An empty request has no transport or capability filters, so the callbacks
                    // fire for every network.
                    NetworkRequest request = new NetworkRequest.Builder().build();
                    // Each callback recomputes the active network's type instead of using its
                    // network argument, because the network that changed may not be the active
                    // one.
                    cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            dispatchNetworkType(context);
                        }

                        @Override
                        public void onLost(Network network) {
                            dispatchNetworkType(context);
                        }

                        @Override
                        public void onCapabilitiesChanged(Network network,
                                                           NetworkCapabilities caps) {
                            dispatchNetworkType(context);
                        }
                    });
                }
            } catch (Exception ignored) {}
        }

        // 启动后台轮询线程,每秒检查一次网络状态并推送累计接收字节数
        Thread monitorThread = new Thread(() -> {
            // The loop runs while the flag stays true, and it ends early when the thread is
            // interrupted.
            while (sMonitoringActive) {
                // 检查网络类型变化
                dispatchNetworkType(context);
                // 推送累计 rx 字节数
                long rxBytes = getTotalRxBytes();
                try {
                    // The total since boot is pushed on every tick, even when it has not changed
                    // since the last one.
                    nativeOnTotalRxBytesUpdate(rxBytes);
                } catch (UnsatisfiedLinkError ignored) {}

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // The interrupt status is restored before leaving the loop, so the
                    // interruption is not lost.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
        monitorThread.setName("mgrp-rx-monitor");
        // As a daemon thread, the poller does not keep the process alive on its own.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    // ──────────────────────────── 私有辅助 ────────────────────────────────────

    /**
     * 将当前网络类型与上次比较,若有变化则通知 native
     */
    private static synchronized void dispatchNetworkType(Context context) {
        // The method is synchronized so the callback thread and the poll thread cannot both
        // compare against the same old value. For example, when Wi-Fi (1) switches to mobile (2),
        // the first caller sends 2 once, and the second caller then sees 2 == 2 and skips.
        int newType = getNetworkType(context);
        if (newType != sLastNetworkType) {
            sLastNetworkType = newType;
            try {
                nativeOnNetworkTypeChanged(newType);
            } catch (UnsatisfiedLinkError ignored) {}
        }
    }

    // ──────────────────────────── JNI native 声明 ─────────────────────────────

    /**
     * 推送累计 rx 字节数到 native 层
     *
     * @param totalRxBytes 当前累计接收字节数
     */
    private static native void nativeOnTotalRxBytesUpdate(long totalRxBytes);

    /**
     * 推送网络类型变化到 native 层
     *
     * @param networkType 网络类型,参考 NETWORK_TYPE_*
     */
    private static native void nativeOnNetworkTypeChanged(int networkType);
}

package com.norvaren.downloader;

import android.util.Log;

/**
 * Java face of the native core libmgrp.so. Every native call throws UnsatisfiedLinkError while
 * the library is not loaded, so callers catch it around each call.
 */
final class MgrpNative {

    private static final String TAG = "MGRP";

    private static boolean sLoadAttempted = false;

    private MgrpNative() {}

    /** Loads libmgrp.so once per process. A failure is logged, not thrown. */
    static synchronized void ensureLoaded() {
        if (sLoadAttempted) return;
        sLoadAttempted = true;
        try {
            System.loadLibrary("mgrp");
        } catch (Throwable t) {
            Log.w(TAG, "MgrpNative: libmgrp.so could not be loaded", t);
        }
    }

    static native boolean nativeGetShowNotification();

    static native String nativeGetNotificationName();

    /** {downloaded, total} of the active downloads, or null when there is none. */
    static native long[] nativeGetActiveProgress();

    static native int nativePauseAll();

    static native int nativeResumeAll();

    /** 1 while the background episode runs, 2 when all succeeded, 3 when any failed, else 0 or -1. */
    static native int nativeTakeBackgroundDownloadState();

    static native int nativeHasActiveDownloads();

    /** How many unfinished downloads under rootPath were dispatched; negative when the restore failed. */
    static native int nativeResumeUnfinishedDownloads(String rootPath);
}

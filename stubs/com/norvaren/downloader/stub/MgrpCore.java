/*
 * Answers the native methods of MgrpNative and its sibling classes in Robolectric runs by keeping
 * plain Java state. Values the Java layer reports are stored in public static fields. Each
 * download is a Download that drives an OkHttpNetworkClient under its own pointer, and every
 * client callback looks that pointer up in EPISODE, so callbacks for a cancelled download, or one
 * already taken, are ignored. A download appends its body to the target file and keeps a .url
 * record beside it until it ends without error. nativeResumeUnfinishedDownloads restarts from
 * those records, asking for a Range from the file's current length when the file already has
 * bytes. EPISODE entries stay until nativeTakeBackgroundDownloadState finds every one finished and
 * clears them, or until reset cancels them.
 */
package com.norvaren.downloader.stub;

import com.norvaren.downloader.OkHttpNetworkClient;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native core libmgrp.so (C++, not in this repository), for Robolectric runs.
 * Its nested shadows implement the library's {@code native} methods, and it does the core's work
 * plainly: it keeps what the Java layer tells it, and runs each download as an
 * OkHttpNetworkClient that it creates with a pointer of its own. A download writes the body to
 * its target file; while it is unfinished a record file beside it ({@code <target>.url}) holds its
 * URL, from which {@code nativeResumeUnfinishedDownloads} continues it with a Range request.
 * The config keys {@code showNotification} and {@code notificationName} answer the notification
 * queries.
 */
public final class MgrpCore {

    public static final String RECORD_SUFFIX = ".url";

    /** What the Java layer told the core last. */
    public static volatile String configJson;
    public static volatile Boolean foreground;
    public static volatile int networkType = Integer.MIN_VALUE;
    public static volatile long totalRxBytes = -1;

    private static final AtomicLong NEXT_PTR = new AtomicLong(1);
    /** The downloads of the background episode, by pointer, until its terminal state is taken. */
    private static final Map<Long, Download> EPISODE = new LinkedHashMap<>();

    private MgrpCore() {}

    /** One transfer of url into file, continued from the file's length. */
    public static final class Download {
        public final File file;
        final long ptr;
        final long offset;
        final OkHttpNetworkClient client;
        private OutputStream out;
        public volatile boolean finished;
        public volatile boolean failed;
        public volatile int httpStatus;
        public volatile long downloaded;
        public volatile long total = -1;
        public volatile int errorCode;
        public volatile String diagnostic;
        public volatile int callbacks;
        public final long[] timingsNs = new long[6];

        Download(long ptr, File file) {
            this.ptr = ptr;
            this.file = file;
            this.offset = file.length();
            this.downloaded = offset;
            this.client = new OkHttpNetworkClient(ptr, 0);
        }

        /** The core's cancel: no callback reaches it afterwards, and it leaves the episode unfinished. */
        public void cancel() {
            client.cancel();
            closeOut();
            synchronized (MgrpCore.class) {
                EPISODE.remove(ptr);
            }
        }

        private synchronized void write(byte[] data, int len) {
            try {
                if (out == null) out = new FileOutputStream(file, true);
                out.write(data, 0, len);
                downloaded += len;
            } catch (IOException e) {
                client.cancel();
                end(true);
            }
        }

        private synchronized void end(boolean withError) {
            closeOut();
            failed = withError;
            finished = true;
            if (!withError) recordOf(file).delete();
        }

        private synchronized void closeOut() {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
                // The file keeps what was written.
            }
            out = null;
        }
    }

    /** The host's call into the core that starts a download of url into file. */
    public static Download startDownload(String url, File file) throws IOException {
        Files.write(recordOf(file).toPath(), url.getBytes(StandardCharsets.UTF_8));
        return begin(url, file);
    }

    /** The record beside an unfinished download's target file, holding its URL. */
    public static File recordOf(File target) {
        return new File(target.getPath() + RECORD_SUFFIX);
    }

    /** Forgets every download and what the core was told. */
    public static synchronized void reset() {
        for (Download d : new ArrayList<>(EPISODE.values())) d.cancel();
        configJson = null;
        foreground = null;
        networkType = Integer.MIN_VALUE;
        totalRxBytes = -1;
    }

    private static synchronized Download begin(String url, File file) {
        Download d = new Download(NEXT_PTR.getAndIncrement(), file);
        EPISODE.put(d.ptr, d);
        String[] keys = null;
        String[] values = null;
        if (d.offset > 0) {
            keys = new String[] {"Range"};
            values = new String[] {"bytes=" + d.offset + "-"};
        }
        d.client.start(url, "GET", keys, values, 0);
        return d;
    }

    private static synchronized Download find(long ptr) {
        Download d = EPISODE.get(ptr);
        if (d != null) d.callbacks++;
        return d;
    }

    private static synchronized List<Download> running() {
        List<Download> list = new ArrayList<>();
        for (Download d : EPISODE.values()) {
            if (!d.finished) list.add(d);
        }
        return list;
    }

    private static JSONObject config() {
        try {
            return new JSONObject(configJson);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Implements(className = "com.norvaren.downloader.MgrpNative", isInAndroidSdk = false)
    public static class ShadowMgrpNative {
        @Implementation
        protected static boolean nativeGetShowNotification() {
            return config().optBoolean("showNotification", true);
        }

        @Implementation
        protected static String nativeGetNotificationName() {
            return config().optString("notificationName", "");
        }

        @Implementation
        protected static long[] nativeGetActiveProgress() {
            synchronized (MgrpCore.class) {
                if (EPISODE.isEmpty()) return null;
                long downloaded = 0;
                long total = 0;
                for (Download d : EPISODE.values()) {
                    downloaded += d.downloaded;
                    total = (total < 0 || d.total < 0) ? -1 : total + d.total;
                }
                return new long[] {downloaded, total};
            }
        }

        @Implementation
        protected static int nativePauseAll() {
            List<Download> list = running();
            for (Download d : list) d.client.pauseRead();
            return list.size();
        }

        @Implementation
        protected static int nativeResumeAll() {
            List<Download> list = running();
            for (Download d : list) d.client.resumeRead();
            return list.size();
        }

        @Implementation
        protected static int nativeTakeBackgroundDownloadState() {
            synchronized (MgrpCore.class) {
                if (EPISODE.isEmpty()) return 0;
                boolean anyFailed = false;
                for (Download d : EPISODE.values()) {
                    if (!d.finished) return 1;
                    anyFailed |= d.failed;
                }
                EPISODE.clear();
                return anyFailed ? 3 : 2;
            }
        }

        @Implementation
        protected static int nativeHasActiveDownloads() {
            return running().size();
        }

        @Implementation
        protected static int nativeResumeUnfinishedDownloads(String rootPath) {
            if (rootPath == null) return -1;
            File root = new File(rootPath);
            if (!root.exists()) return 0;
            File[] records = root.listFiles((dir, name) -> name.endsWith(RECORD_SUFFIX));
            if (records == null) return -1;
            int dispatched = 0;
            for (File record : records) {
                String path = record.getPath();
                File target = new File(path.substring(0, path.length() - RECORD_SUFFIX.length()));
                boolean active = false;
                for (Download d : running()) active |= d.file.equals(target);
                try {
                    if (!active) {
                        begin(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).trim(), target);
                    }
                    dispatched++;
                } catch (IOException e) {
                    return -1;
                }
            }
            return dispatched;
        }
    }

    @Implements(className = "com.norvaren.downloader.MGRPServiceImpl", isInAndroidSdk = false)
    public static class ShadowMGRPServiceImpl {
        @Implementation
        protected static void nativeInitService(String json) {
            configJson = json;
        }
    }

    @Implements(className = "com.norvaren.downloader.AppStatusManager", isInAndroidSdk = false)
    public static class ShadowAppStatusManager {
        @Implementation
        protected static void nativeOnForegroundChanged(boolean isForeground) {
            foreground = isForeground;
        }
    }

    @Implements(className = "com.norvaren.downloader.NetworkUtils", isInAndroidSdk = false)
    public static class ShadowNetworkUtils {
        @Implementation
        protected static void nativeOnTotalRxBytesUpdate(long bytes) {
            totalRxBytes = bytes;
        }

        @Implementation
        protected static void nativeOnNetworkTypeChanged(int type) {
            networkType = type;
        }
    }

    @Implements(className = "com.norvaren.downloader.OkHttpNetworkClient", isInAndroidSdk = false)
    public static class ShadowOkHttpNetworkClient {
        @Implementation
        protected static void nativeOnHeaders(long ptr, int status, String[] keys, String[] values, String url) {
            Download d = find(ptr);
            if (d == null) return;
            d.httpStatus = status;
            for (int i = 0; i < keys.length; i++) {
                if ("Content-Length".equalsIgnoreCase(keys[i])) {
                    try {
                        d.total = d.offset + Long.parseLong(values[i].trim());
                    } catch (NumberFormatException ignored) {
                        // The total stays unknown.
                    }
                }
            }
        }

        @Implementation
        protected static void nativeOnData(long ptr, byte[] data, int length) {
            Download d = find(ptr);
            if (d != null) d.write(data, length);
        }

        @Implementation
        protected static void nativeOnDataDirect(long ptr, ByteBuffer buf, int length) {
            Download d = find(ptr);
            if (d == null) return;
            byte[] data = new byte[length];
            ByteBuffer view = buf.duplicate();
            view.clear();
            view.get(data, 0, length);
            d.write(data, length);
        }

        @Implementation
        protected static void nativeOnComplete(long ptr) {
            Download d = find(ptr);
            if (d != null) d.end(false);
        }

        @Implementation
        protected static void nativeOnError(long ptr, int errorCode, int httpStatus, String diagnostic,
                                            boolean proxyInPath, String proxyIdentity) {
            Download d = find(ptr);
            if (d == null) return;
            d.errorCode = errorCode;
            d.httpStatus = httpStatus;
            d.diagnostic = diagnostic;
            d.end(true);
        }

        @Implementation
        protected static void nativeOnTimingEvent(long ptr, int index, long elapsedNs) {
            Download d = find(ptr);
            if (d != null && index >= 0 && index < d.timingsNs.length) d.timingsNs[index] = elapsedNs;
        }

        @Implementation
        protected static void nativeOnRemoteIp(long ptr, String ip) {
            find(ptr);
        }

        @Implementation
        protected static void nativeOnConnInfo(long ptr, int connId, boolean reused, int protocol, String ip) {
            find(ptr);
        }
    }
}

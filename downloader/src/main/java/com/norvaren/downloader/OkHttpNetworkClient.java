/*
 * Connects a native downloader to OkHttp. Native code builds an instance with a pointer, then
 * calls start to queue one asynchronous request on a client shared across the process. Headers,
 * body chunks, completion, errors, timings and connection details come back through static native
 * callbacks that take that pointer. An atomic idle/running/cancelled/done state allows one start
 * per instance and silences callbacks after cancel, which also zeroes the pointer under a lock. A
 * per-call event listener, found through the request tag, records timings, proxy use and the
 * current connection, and feeds failed host/IP pairs to a registry that the custom DNS uses to
 * move those addresses to the end of lookups.
 */
package com.norvaren.downloader;

import android.util.Log;

import com.norvaren.shaded.okhttp3.Call;
import com.norvaren.shaded.okhttp3.Callback;
import com.norvaren.shaded.okhttp3.Connection;
import com.norvaren.shaded.okhttp3.ConnectionPool;
import com.norvaren.shaded.okhttp3.Dispatcher;
import com.norvaren.shaded.okhttp3.Dns;
import com.norvaren.shaded.okhttp3.EventListener;
import com.norvaren.shaded.okhttp3.Handshake;
import com.norvaren.shaded.okhttp3.HttpUrl;
import com.norvaren.shaded.okhttp3.OkHttpClient;
import com.norvaren.shaded.okhttp3.Protocol;
import com.norvaren.shaded.okhttp3.Request;
import com.norvaren.shaded.okhttp3.Response;
import com.norvaren.shaded.okhttp3.ResponseBody;
import com.norvaren.shaded.okhttp3.internal.http2.Http2Connection;
import com.norvaren.shaded.okhttp3.internal.http2.Settings;
import com.norvaren.shaded.okio.BufferedSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * OkHttp 网络客户端 — 驱动 C++ 下载器。
 *
 * 流程:
 *   1. C++ 通过 JNI 调用 start() 发起请求
 *   2. OkHttp 异步请求，接收到响应后回调 nativeOnHeaders/nativeOnData/nativeOnComplete/nativeOnError
 *   3. C++ 调用 cancel() 取消请求
 *   4. 回调执行在 OkHttp 的 dispatcher 线程池中
 *
 * 优化:
 *   - 共享 OkHttpClient（连接池/线程池复用）
 *   - 线程本地 DirectByteBuffer（复用堆外内存），分配失败时回退 byte[]
 */
public class OkHttpNetworkClient {

    /**
     * Log tag for the frame-length overrun warning and the two reflection failure messages in this
     * class.
     */
    private static final String TAG = "MGRP";

    // 默认读取缓冲大小（64KB）
    private static final int BUF_CAPACITY = 65536;

    // 传给 C++ 的错误码
    private static final int ERR_NETWORK_UNAVAILABLE = 1;
    /**
     * These codes go to nativeOnError unchanged, so renumbering one changes what the native side
     * receives; mapException and classifyException are the only places that derive them from
     * exceptions.
     */
    private static final int ERR_CONNECTION_TIMEOUT = 2;
    private static final int ERR_READ_TIMEOUT = 3;
    private static final int ERR_HTTPS_CERTIFICATE_ERROR = 4;
    private static final int ERR_CANNOT_RESOLVE_HOSTNAME = 5;
    private static final int ERR_RANGE_NOT_SUPPORTED = 6;
    private static final int ERR_UNKNOWN = 7;
    private static final int ERR_UNAUTHORIZED = 8;
    private static final int ERR_FORBIDDEN = 9;
    private static final int ERR_NOT_FOUND = 10;
    /**
     * Returned only by classifyException, for connect-phase failures while connectStart has seen a
     * non-direct proxy.
     */
    static final int ERR_PROXY_ERROR = 11;
    /**
     * Besides socket resets and EOF, this code also reports a body that ended shorter than the
     * length FrameLengthPolicy derived from the headers.
     */
    private static final int ERR_CONNECTION_ABORTED = 12;

    // 传给 C++ 的计时事件序号
    private static final int EVENT_DNS_MS = 0;
    private static final int EVENT_TCP_MS = 1;
    private static final int EVENT_TLS_MS = 2;
    private static final int EVENT_TTFB_MS = 3;
    private static final int EVENT_TOTAL_MS = 4;
    /**
     * Unlike EVENT_TCP_MS, this interval is measured in connectEnd from dnsStart when a DNS phase
     * ran on this call, so it spans DNS plus connect.
     */
    private static final int EVENT_CONNECT_MS = 5;

    // C++ 传递过来的 native 指针，用于回调
    // volatile: cancel() 写 0，OkHttp dispatcher 线程读
    // nativeLock: 保护 mNativePtr 的读写与回调调用
    private final Object mNativeLock = new Object();
    /**
     * Set once by the constructor and zeroed only by cancel. Every invoke* helper checks it inside
     * mNativeLock, so cancel waits for a callback already in progress and no callback starts
     * afterwards.
     */
    private volatile long mNativePtr;
    /**
     * Transitions: IDLE to RUNNING only by the compareAndSet in start, anything to CANCELLED by
     * getAndSet in cancel, and RUNNING to DONE by compareAndSet on each terminal path, so DONE
     * never overwrites CANCELLED.
     */
    private final AtomicInteger mState = new AtomicInteger(STATE_IDLE);
    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_CANCELLED = 2;
    private static final int STATE_DONE = 3;

    // OkHttpClient 连接池参数（最多 16 个空闲连接，空闲 5 分钟回收）
    private static final int MAX_IDLE_CONNECTIONS = 16;
    /**
     * Passed to ConnectionPool together with TimeUnit.MINUTES, so idle connections are evicted
     * after five minutes.
     */
    private static final long KEEP_ALIVE_MINUTES = 5;

    // 当前请求的 Call 引用，用于 cancel
    private volatile Call mCall;
    // mConnection 由 connectionAcquired 设置、connectionReleased 清空；
    // mLastConnection 在 connectionAcquired 时设置，connectStart 时清空。
    private volatile Connection mConnection;
    /**
     * onFailure reads this instead of mConnection because connectionReleased may already have
     * cleared mConnection. connectStart nulls it, so a failure during a fresh connect, before any
     * connection is acquired, retires nothing.
     */
    private volatile Connection mLastConnection;

    // start() 时请求头中是否带 Range
    private boolean mHasRangeHeader = false;

    // 代理识别（供错误诊断）。connectStart 在建连时置值。
    // mUsingProxy：本次请求是否经过非 DIRECT 代理。
    // mProxyIdentity：代理标识；仅 mUsingProxy=true 时有值。
    // 证据组合逻辑集中在 OkHttpProxyEvidence。
    private volatile boolean mUsingProxy = false;
    /**
     * Written by connectStart for every route attempt, so after a multi-route connect these
     * reflect the last route tried.
     */
    private volatile String mProxyIdentity = "";
    // 请求 URL，供代理证据判定使用
    private String mRequestUrl = null;

    // C++ 传过来的读取暂停标志：true 时停止从响应体读取（TCP 自然背压）
    private volatile boolean mPauseRead = false;

    // 可选 event listener factory：
    //   - null（默认）：只用 MgrpEventListener
    //   - 非 null：生产 listener 和 test listener 通过 CombinedEventListener 同时接收所有事件
    static volatile EventListener.Factory sTestEventListenerFactory = null;

    // 为 true 时共享 client 只允许 HTTP/1.1
    private static volatile boolean sForceHttp1;

    // env `MGRP_SS_DIAG_FORCE_HTTP1` 为 "1" 或 "true" 时强制 HTTP/1.1
    private static boolean resolveForceHttp1FromEnv() {
        // getenv can throw a SecurityException, which is caught here and treated as off. Values
        // "1", "true" or "TRUE" enable HTTP/1.1-only; "yes" or an unset variable do not.
        try {
            String v = System.getenv("MGRP_SS_DIAG_FORCE_HTTP1");
            return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Volatile so the double-checked read in getSharedClient sees a fully built client;
     * setTestEventListenerFactory may replace it at any time.
     */
    private static volatile OkHttpClient sSharedClient = null;

    /**
     * Double-checked lazy build. The environment flag is read only when the client is built, so a
     * later environment change has no effect until setTestEventListenerFactory rebuilds the
     * client.
     */
    private static OkHttpClient getSharedClient() {
        OkHttpClient c = sSharedClient;
        if (c == null) {
            synchronized (OkHttpNetworkClient.class) {
                c = sSharedClient;
                if (c == null) {
                    sForceHttp1 = resolveForceHttp1FromEnv();
                    c = buildSharedClient(sForceHttp1);
                    sSharedClient = c;
                }
            }
        }
        return c;
    }

    /**
     * Always replaces the shared client, each build with its own new dispatcher and pool. Calls
     * already queued keep the old client, and only later start or fetchSyncEx calls use the new
     * one. Passing null goes back to MgrpEventListener alone.
     */
    static void setTestEventListenerFactory(EventListener.Factory factory) {
        // 用新的 factory 重建共享 client
        synchronized (OkHttpNetworkClient.class) {
            sTestEventListenerFactory = factory;
            sForceHttp1 = resolveForceHttp1FromEnv();
            sSharedClient = buildSharedClient(sForceHttp1);
        }
    }

    // 全局与单 host 并发上限均为 128
    private static Dispatcher buildDispatcher() {
        // Each build gets its own Dispatcher, so the 128 limits apply per shared client instance,
        // and derived clients from newBuilder share that dispatcher.
        Dispatcher d = new Dispatcher();
        d.setMaxRequests(128);
        d.setMaxRequestsPerHost(128);
        return d;
    }

    // dns: 基于 SYSTEM，把近期连接失败过的 IP 排到列表末尾（见 FailureAwareDns / FailedRouteRegistry）。
    private static OkHttpClient buildSharedClient(boolean forceHttp1) {
        // 测试期指定的 event listener factory（null = 不启用）
        final EventListener.Factory testFactory = sTestEventListenerFactory;
        // MgrpEventListener keeps per-call timestamps in instance fields, so both branches create
        // a fresh primary listener for every call rather than sharing one.
        final EventListener.Factory factory = (testFactory == null) ? MgrpEventListener.FACTORY : (call) -> {
            final EventListener primary = new MgrpEventListener();
            final EventListener secondary = testFactory.create(call);
            return new CombinedEventListener(primary, secondary);
        };
        // With retryOnConnectionFailure disabled, connection failures reach onFailure instead of
        // being retried inside OkHttp. The 15/60/30 second timeouts are defaults that start and
        // fetchSyncEx may override on a derived client.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(true)
                .retryOnConnectionFailure(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .dispatcher(buildDispatcher())
                .connectionPool(new ConnectionPool(MAX_IDLE_CONNECTIONS, KEEP_ALIVE_MINUTES, TimeUnit.MINUTES))
                .dns(new FailureAwareDns())
                .eventListenerFactory(factory);
        // Restricting protocols to HTTP/1.1 stops HTTP/2 negotiation, so every connection is
        // HTTP/1.x and isHttp1 holds for all of them.
        if (forceHttp1) builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        return builder.build();
    }

    // buf 容量限定在 [16KB, 1MB]；超界时使用默认 64KB
    private final int mBufCapacity;

    /**
     * Out-of-range capacities fall back to 64 KB rather than being clamped: 8192 becomes 65536, 2
     * MB becomes 65536, and 131072 is kept.
     */
    public OkHttpNetworkClient(long nativePtr, int bufCapacity) {
        mNativePtr = nativePtr;
        mBufCapacity = (bufCapacity < 16384 || bufCapacity > 1048576) ? BUF_CAPACITY : bufCapacity;
    }

    /** 线程本地堆外内存缓冲，容量不足时按请求容量重新分配。 */
    private static final ThreadLocal<ByteBuffer> sDirectBuffer = new ThreadLocal<>();

    /** 获取或创建线程本地 DirectByteBuffer。
     *  capacity 必须 >= 请求的 capacity。OOM 返回 null（caller 回退 byte[] 路径）。 */
    private static ByteBuffer acquireDirectBuffer(int capacity) {
        // The thread-local buffer only ever grows. A dispatcher thread that once served a 1 MB
        // request keeps 1 MB, and a later 64 KB request reuses it with its limit set to 65536.
        ByteBuffer buf = sDirectBuffer.get();
        if (buf == null || buf.capacity() < capacity) {
            // 未初始化或太小，重新分配
            try {
                // If allocation fails, the thread keeps its previous smaller buffer, or none, and
                // the caller falls back to a heap array for this response only.
                buf = ByteBuffer.allocateDirect(capacity);
                sDirectBuffer.set(buf);
            } catch (OutOfMemoryError oom) {
                // 返回 null 让 caller 回退 byte[] 路径
                return null;
            }
        }
        // 重置状态，limit 设为请求的 capacity
        buf.clear();
        // The limit caps each fill at the requested capacity even when the cached buffer is
        // larger.
        buf.limit(capacity);
        return buf;
    }

    /** C++ 调：暂停读取响应体 */
    public void pauseRead() {
        // Only sets a volatile flag. The read loops in onResponse poll it every 10 ms, and since
        // they stop reading, unread data backs up in the socket.
        mPauseRead = true;
    }

    /** C++ 调：继续读取响应体 */
    public void resumeRead() {
        mPauseRead = false;
    }

    // ================================================================
    // JNI 原生回调 — C++ 实现
    // ================================================================

    // 所有 native 回调都在锁内调用，mNativePtr 为 0（已 cancel）时不再回调 C++。

    private void invokeNativeHeaders(int statusCode, String[] headerKeys, String[] headerValues, String effectiveUrl) {
        // Callbacks run on OkHttp dispatcher threads while holding mNativeLock, so a slow native
        // handler also delays a concurrent cancel until it returns.
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnHeaders(mNativePtr, statusCode, headerKeys, headerValues, effectiveUrl);
        }
    }

    private void invokeNativeData(byte[] data, int len) {
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnData(mNativePtr, data, len);
        }
    }

    /**
     * The same direct buffer is cleared and refilled on the next loop pass as soon as this
     * returns, so its contents are valid only during the native call.
     */
    private void invokeNativeDataDirect(ByteBuffer buf, int len) {
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnDataDirect(mNativePtr, buf, len);
        }
    }

    private void invokeNativeComplete() {
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnComplete(mNativePtr);
        }
    }

    private void invokeNativeError(int errorCode, int httpStatus) {
        // Proxy evidence is computed from volatile fields before taking the lock. The diagnostic
        // string passed on is empty in this variant.
        OkHttpProxyEvidence.Evidence ev = proxyEvidence(httpStatus, errorCode);
        invokeNativeError(errorCode, httpStatus, "", ev.inPath, ev.identity);
    }

    private void invokeNativeError(int errorCode, int httpStatus, String diag) {
        OkHttpProxyEvidence.Evidence ev = proxyEvidence(httpStatus, errorCode);
        invokeNativeError(errorCode, httpStatus, diag, ev.inPath, ev.identity);
    }

    /**
     * Every error route ends here, carrying the proxy evidence as two extra arguments after the
     * diagnostic.
     */
    private void invokeNativeError(int errorCode, int httpStatus, String diag,
                                   boolean proxyInPath, String proxyIdentity) {
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnError(mNativePtr, errorCode, httpStatus, diag, proxyInPath, proxyIdentity);
        }
    }

    /**
     * 按本次请求的代理使用情况、代理标识、HTTP 状态码、错误码和请求 URL 组合代理证据，
     * 具体判定由 OkHttpProxyEvidence.combine 完成。
     */
    private OkHttpProxyEvidence.Evidence proxyEvidence(int httpStatus, int errorCode) {
        // Reads mUsingProxy and mProxyIdentity as last set by connectStart. If the call never
        // reached connectStart, they keep their initial values: false and empty.
        return OkHttpProxyEvidence.combine(mUsingProxy, mProxyIdentity, httpStatus, errorCode, mRequestUrl);
    }

    /**
     * elapsedNs is a System.nanoTime difference taken on the listener's thread.
     */
    private void invokeNativeTimingEvent(int eventIdx, long elapsedNs) {
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnTimingEvent(mNativePtr, eventIdx, elapsedNs);
        }
    }

    // connectEnd 拿到的对端 IP 回传给 C++
    private void invokeNativeRemoteIp(String remoteIp) {
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnRemoteIp(mNativePtr, remoteIp);
        }
    }

    /**
     * connIdentity is System.identityHashCode of the connection, so calls that reuse one
     * connection object report the same value.
     */
    private void invokeNativeConnInfo(int connIdentity, boolean reusedConn, int protocolCode, String remoteIpHost) {
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnConnInfo(mNativePtr, connIdentity, reusedConn, protocolCode, remoteIpHost);
        }
    }

    // ================================================================
    // JNI 入口 — C++ 调用
    // ================================================================

    /**
     * C++ 调用以开始 HTTP 请求。
     */
    public void start(String url, String method,
                       String[] headerKeys, String[] headerValues,
                       int timeoutMs) {
        // A connect timeout of 0 and noProxy false mean the shared client is used as is, unless
        // timeoutMs is positive.
        start(url, method, headerKeys, headerValues, timeoutMs, 0, false);
    }

    public void start(String url, String method,
                      String[] headerKeys, String[] headerValues,
                      int timeoutMs, int connectTimeoutMs) {
        start(url, method, headerKeys, headerValues, timeoutMs, connectTimeoutMs, false);
    }

    /**
     * May run only once per instance: any call after the first, or after cancel, returns silently.
     * The request fields below are reset before the client is chosen.
     */
    public void start(String url, String method,
                      String[] headerKeys, String[] headerValues,
                      int timeoutMs, int connectTimeoutMs, boolean noProxy) {
        // 非 IDLE 状态拒绝启动（防多次 start）
        if (!mState.compareAndSet(STATE_IDLE, STATE_RUNNING)) return;
        // Kept for proxyEvidence, which reads it when an error is reported.
        mRequestUrl = url;
        // The Range check counts a key even if its value is null, and it is case-insensitive, so
        // "range" also sets the flag.
        mHasRangeHeader = false;
        boolean hasAcceptEncoding = false;
        if (headerKeys != null) {
            for (String k : headerKeys) {
                if ("Range".equalsIgnoreCase(k)) {
                    mHasRangeHeader = true;
                }
                if ("Accept-Encoding".equalsIgnoreCase(k)) hasAcceptEncoding = true;
            }
        }

        // When a derived client is needed below, newBuilder shares this client's connection pool,
        // dispatcher and listener factory, so overrides add no new pool.
        OkHttpClient client = getSharedClient();

        // 有单次超时或需绕过代理时，基于共享 client 派生一个新 client。
        // timeoutMs > 0 覆盖连接/读/写超时；否则 connectTimeoutMs > 0 只覆盖连接超时。
        if (noProxy || timeoutMs > 0 || connectTimeoutMs > 0) {
            OkHttpClient.Builder clientBuilder = client.newBuilder();
            // With timeoutMs=5000 and connectTimeoutMs=2000, all three timeouts become 5000 ms.
            // With timeoutMs=0 and connectTimeoutMs=2000, connect is 2000 ms while read and write
            // keep 60 s and 30 s.
            if (timeoutMs > 0) {
                clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                        .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            } else if (connectTimeoutMs > 0) {
                clientBuilder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
            }
            if (noProxy) {
                // NO_PROXY makes connectStart see a DIRECT proxy, so mUsingProxy stays false and
                // classifyException never returns ERR_PROXY_ERROR for this call.
                clientBuilder.proxy(Proxy.NO_PROXY);
            }
            client = clientBuilder.build();
        }

        // 构建 OkHttp Request
        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        // Methods other than GET go through method() with a null body.
        if ("GET".equalsIgnoreCase(method)) {
            requestBuilder.get();
        } else {
            requestBuilder.method(method, null);
        }

        // 添加 Header
        if (headerKeys != null && headerValues != null) {
            // Keys and values pair by index. Entries past the shorter array and pairs with a null
            // side are dropped, and addHeader keeps duplicate names.
            int len = Math.min(headerKeys.length, headerValues.length);
            for (int i = 0; i < len; i++) {
                if (headerKeys[i] != null && headerValues[i] != null) {
                    requestBuilder.addHeader(headerKeys[i], headerValues[i]);
                }
            }
        }
        // 未指定 Accept-Encoding 时显式要求 identity，关闭 OkHttp 的透明 gzip
        if (!hasAcceptEncoding) {
            // OkHttp adds gzip and decompresses silently only when it added that header itself.
            // Sending identity keeps delivered bytes equal to the wire body, which byte counts and
            // Range offsets depend on.
            requestBuilder.addHeader("Accept-Encoding", "identity");
        }

        // 给 Request 打 tag，EventListener 回调可据此找到当前 OkHttpNetworkClient
        requestBuilder.tag(OkHttpNetworkClient.class, this);
        // The tag lets MgrpEventListener.clientOf find this instance. Calls without it, such as
        // those from fetchSyncEx, report nothing to native code.
        Call call = client.newCall(requestBuilder.build());
        // Stored before the cancelled recheck below. A cancel that runs after this write cancels
        // the call itself. One that ran between the state change and this write found mCall null,
        // and the recheck covers that case.
        mCall = call;

        // enqueue 前再检查一次，处理 start 与 cancel 的竞态
        if (mState.get() == STATE_CANCELLED) {
            call.cancel();
            return;
        }

        // 异步请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 已取消则不再回调 native
                if (mState.get() == STATE_CANCELLED) return;
                // Moves to DONE only if still RUNNING, so a cancel racing with this failure keeps
                // CANCELLED.
                mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                // HTTP/1.x 连接失败后不再复用。
                // 使用 mLastConnection，因为 mConnection 可能已被 connectionReleased 清空。
                Connection lc = mLastConnection;
                // Only HTTP/1.x connections are retired here; an HTTP/2 connection that carried
                // other streams stays usable.
                if (lc != null && isHttp1(lc)) {
                    retireConnection(lc);
                }
                // The network check comes first: when the device reports no network, the result is
                // ERR_NETWORK_UNAVAILABLE whatever the exception was.
                boolean networkUp = NetworkUtils.isNetworkAvailable(AppContextHolder.get());
                int errorCode = classifyException(e, mUsingProxy, networkUp);
                // httpStatus is 0 because no response was received; the exception chain goes along
                // as the diagnostic text.
                invokeNativeError(errorCode, 0, buildExceptionDiagnostic(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // 已取消：直接关闭响应并返回
                if (mState.get() == STATE_CANCELLED) {
                    response.close();
                    return;
                }

                // Status routing: a Range request answered with 200 gives ERR_RANGE_NOT_SUPPORTED
                // with status 200, and 416 gives the same code whether or not Range was sent. 401,
                // 403 and 404 get their own codes, any other status of 400 or above gives
                // ERR_UNKNOWN, and everything below 400, such as 200, 206 or an unfollowed 304,
                // goes on to the body.
                int statusCode = response.code();
                // 跟随重定向后的最终 URL
                String effectiveUrl = response.request().url().toString();
                // 携带 Range 却收到 200：服务器不支持分片
                if (mHasRangeHeader && statusCode == 200) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_RANGE_NOT_SUPPORTED, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }
                // Range Not Satisfiable
                if (statusCode == 416) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_RANGE_NOT_SUPPORTED, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }
                // Unauthorized
                if (statusCode == 401) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_UNAUTHORIZED, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }
                // Forbidden
                if (statusCode == 403) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_FORBIDDEN, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }
                // Not Found
                if (statusCode == 404) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_NOT_FOUND, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }
                // 其他 4xx/5xx 错误直接失败
                if (statusCode >= 400) {
                    // For example 503 is reported as ERR_UNKNOWN with httpStatus 503; the body is
                    // not read for any error status.
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_UNKNOWN, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }

                // 提取 header
                int headerCount = response.headers().size();
                String[] keys = new String[headerCount];
                String[] values = new String[headerCount];
                for (int i = 0; i < headerCount; i++) {
                    keys[i] = response.headers().name(i);
                    values[i] = response.headers().value(i);
                }
                // Headers go to native code before any body bytes, and also before an empty-body
                // completion.
                if (mState.get() != STATE_CANCELLED) {
                    invokeNativeHeaders(statusCode, keys, values, effectiveUrl);
                }

                // 从响应头解析承诺的 body 长度，body 读完后与实际字节数核对
                String promisedContentLength = response.header("Content-Length");
                String reqMethod = response.request().method();
                String respTransferEncoding = response.header("Transfer-Encoding");
                String respContentRange = response.header("Content-Range");
                // Worked out before the body is read, because reconcile later compares it with the
                // bytes actually delivered.
                long promisedBodyLength = FrameLengthPolicy.parsePromisedBodyLength(
                    statusCode, reqMethod, promisedContentLength, respTransferEncoding, respContentRange);

                ResponseBody body = response.body();
                // With no body object, completion is reported at once and the frame-length check
                // is skipped.
                if (body == null) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeComplete();
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }

                try {
                    // 线程本地堆外 buffer，容量取 mBufCapacity
                    ByteBuffer buf = acquireDirectBuffer(mBufCapacity);

                    // 实际读到的 body 字节数
                    long actualBytesRead = 0L;

                    // 循环读取 body 直到 EOF 或 cancel
                    if (buf != null) {
                        // DirectByteBuffer 路径：每轮尽量填满 buffer 再回调
                        BufferedSource source = body.source();
                        boolean eof = false;
                        // The outer loop ends only on EOF or cancel. While paused it sleeps
                        // without reading, and a cancel during the pause also ends it.
                        while (mState.get() != STATE_CANCELLED && !eof) {
                            if (mPauseRead) {
                                // 背压暂停：不读 body，等待恢复
                                try { Thread.sleep(10); } catch (InterruptedException ignored) {}
                                continue;
                            }
                            buf.clear();
                            buf.limit(mBufCapacity);
                            int totalRead = 0;
                            // Fills the buffer before each callback. With 65536 capacity, four
                            // 16384-byte reads produce one 65536-byte callback, and EOF after
                            // 10000 bytes produces one 10000-byte callback and stops the loop.
                            while (mState.get() != STATE_CANCELLED && !mPauseRead && buf.hasRemaining()) {
                                // Returns -1 once the source is exhausted and otherwise advances
                                // buf's position by the count read.
                                int bytesRead = source.read(buf);
                                if (bytesRead == -1) { eof = true; break; }
                                if (bytesRead == 0) break;
                                totalRead += bytesRead;
                            }
                            // Bytes read in a pass that ends with cancel are neither delivered nor
                            // counted, so actualBytesRead equals the bytes handed to native code.
                            if (totalRead > 0 && mState.get() != STATE_CANCELLED) {
                                invokeNativeDataDirect(buf, totalRead);
                                actualBytesRead += totalRead;
                            }
                        }
                    } else {
                        // DirectByteBuffer 分配失败时回退到 byte[] 路径
                        int bufSize = mBufCapacity;
                        // The heap array is allocated per response, unlike the direct buffer,
                        // which is cached per thread.
                        byte[] byteBuf = new byte[bufSize];
                        InputStream inputStream = body.byteStream();
                        int bytesRead;
                        boolean eof = false;
                        while (mState.get() != STATE_CANCELLED && !eof) {
                            if (mPauseRead) {
                                try { Thread.sleep(10); } catch (InterruptedException ignored) {}
                                continue;
                            }
                            int totalRead = 0;
                            // Same fill logic as the direct path, writing at offset totalRead
                            // until bufSize bytes or EOF.
                            while (mState.get() != STATE_CANCELLED && !mPauseRead && totalRead < bufSize) {
                                bytesRead = inputStream.read(byteBuf, totalRead, bufSize - totalRead);
                                if (bytesRead == -1) { eof = true; break; }
                                if (bytesRead == 0) break;
                                totalRead += bytesRead;
                            }
                            if (totalRead > 0 && mState.get() != STATE_CANCELLED) {
                                invokeNativeData(byteBuf, totalRead);
                                actualBytesRead += totalRead;
                            }
                        }
                    }

                    // The loops exit only on EOF or cancel, so reaching reconcile without a cancel
                    // means the body was read to its end.
                    if (mState.get() != STATE_CANCELLED) {
                        FrameLengthPolicy.Verdict verdict =
                            FrameLengthPolicy.reconcile(promisedBodyLength, actualBytesRead);
                        // A shortfall is reported as an abort with a diagnostic such as
                        // "frame_length_shortfall promised=1000 received=600 status=206", and no
                        // completion follows.
                        if (verdict == FrameLengthPolicy.Verdict.SHORTFALL) {
                            // 实际少于承诺长度：按 ERR_CONNECTION_ABORTED 上报
                            invokeNativeError(
                                ERR_CONNECTION_ABORTED, 0,
                                "frame_length_shortfall promised=" + promisedBodyLength + " received=" + actualBytesRead
                                + " status=" + statusCode);
                        } else {
                            // An overrun only logs a warning and still completes, so extra bytes
                            // never fail the download.
                            if (verdict == FrameLengthPolicy.Verdict.OVERRUN) {
                                Log.w(TAG, "frame length overrun promised=" + promisedBodyLength
                                    + " received=" + actualBytesRead + " status=" + statusCode
                                    + " (logged, not gated)");
                            }
                            invokeNativeComplete();
                        }
                    }

                } catch (IOException e) {
                    // Native code has already received headers and maybe some data, so an error at
                    // this point follows partial delivery.
                    if (mState.get() != STATE_CANCELLED) {
                        boolean networkUp = NetworkUtils.isNetworkAvailable(AppContextHolder.get());
                        int errorCode = classifyException(e, mUsingProxy, networkUp);
                        invokeNativeError(errorCode, 0, buildExceptionDiagnostic(e));
                    }
                } finally {
                    // Runs on every exit from the read, including cancel and IOException, closing
                    // the body and response and moving RUNNING to DONE.
                    body.close();
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                }
            }
        });
    }

    /**
     * C++ 调用以取消当前请求。
     * @param forceRetire true 时无论协议都让当前连接不再承载新请求；
     *                    false 时只对 HTTP/1.x 连接这样做。
     */
    public void cancel(boolean forceRetire) {
        // The lock makes cancel wait for any native callback in progress. After it is released, no
        // invoke* helper calls native code for this instance.
        Call ref;
        Connection conn = null;
        synchronized (mNativeLock) {
            // 清空 native 指针，之后不再回调 C++
            mNativePtr = 0;
            // 标记已取消；只有此前处于 RUNNING 才有在飞的 Call
            int prev = mState.getAndSet(STATE_CANCELLED);
            // Only a RUNNING instance has a call in flight; cancelling an IDLE instance also
            // blocks any later start.
            if (prev == STATE_RUNNING) {
                ref = mCall;
                conn = mConnection;
            } else {
                ref = null;  // IDLE / DONE 没有在飞的 Call
            }
        }
        // Retiring happens before the call is cancelled, so the torn-down connection is not handed
        // to another request from the pool.
        if (conn != null && (forceRetire || isHttp1(conn))) {
            retireConnection(conn);
        }
        // Cancelled outside the lock. The state is already CANCELLED, so onFailure and onResponse
        // return early if they run afterwards.
        if (ref != null) ref.cancel();
    }

    /**
     * 等同 cancel(false)。
     */
    public void cancel() {
        // Retires the current connection only if it is HTTP/1.x.
        cancel(false);
    }

    /** 连接是否为 HTTP/1.x。读取失败时返回 false。 */
    private static boolean isHttp1(Connection conn) {
        // Any exception while reading the protocol counts as not HTTP/1.x, so the caller then
        // leaves the connection alone.
        try {
            Protocol proto = conn.protocol();
            return proto == Protocol.HTTP_1_0 || proto == Protocol.HTTP_1_1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 反射解析 RealConnection#noNewExchanges（Connection 接口未提供该方法）。
     * 解析失败时为 null，retireConnection 不生效。
     */
    private static final Method sNoNewExchangesMethod = resolveNoNewExchanges();

    /**
     * Resolved once during static initialisation; a null result turns retireConnection into a
     * no-op for the life of the process.
     */
    private static Method resolveNoNewExchanges() {
        try {
            Class<?> realConn = Class.forName("com.norvaren.shaded.okhttp3.internal.connection.RealConnection");
            return realConn.getMethod("noNewExchanges");
        } catch (Throwable t) {
            Log.e(TAG, "retireConnection: cannot resolve RealConnection.noNewExchanges \u2014 corpse retirement is disabled; check the okhttp-shade output and the consumer-rules.txt keep rule", t);
            return null;
        }
    }

    /**
     * 让连接不再承载新请求（反射调用 noNewExchanges）。调用失败只记日志。
     */
    private static void retireConnection(Connection conn) {
        // Skipped silently when either the connection or the resolved method is null; a failed
        // invoke is only logged.
        Method m = sNoNewExchangesMethod;
        if (conn == null || m == null) return;
        try {
            m.invoke(conn);
        } catch (Throwable ex) {
            Log.e(TAG, "retireConnection: noNewExchanges invoke failed", ex);
        }
    }

    /**
     * 同步 HTTP GET。
     *
     * @param url       请求地址
     * @param rangeHeader 可选的 Range 头（为 null 或空则不添加）
     * @return body 的 byte 数组，失败返回 null
     */
    public static byte[] fetchSync(String url, String rangeHeader) {
        // Returns null for an empty URL, for any failure in fetchSyncEx, and for every status
        // except 200 and 206. A 206 partial response returns its body, while 304 or 404 return
        // null.
        if (url == null || url.isEmpty()) return null;
        String[] keys = null;
        String[] values = null;
        if (rangeHeader != null && !rangeHeader.isEmpty()) {
            keys = new String[]{"Range"};
            values = new String[]{rangeHeader};
        }
        // Timeout 0 keeps the shared client's defaults of 15 s connect and 60 s read.
        FetchSyncResult r = fetchSyncEx(url, "GET", keys, values, 0);
        if (r == null) return null;
        // 仅 200/206 返回 body，其他状态码返回 null
        if (r.statusCode == 200 || r.statusCode == 206) return r.body;
        return null;
    }

    /**
     * fetchSyncEx 的结果：HTTP 状态码 + 响应头 + body。
     */
    public static final class FetchSyncResult {
        /**
         * Set from response.code(); when fetchSyncEx fails it returns null instead of a result, so
         * this field never holds a failure marker.
         */
        public int statusCode;
        public String[] headerKeys;
        public String[] headerValues;
        public byte[] body;  // HEAD 或 4xx/5xx 时为 null
    }

    /**
     * fetchSync 的完整变体：支持 method 和自定义 headers，返回状态码 + headers + body。
     *
     * @param url          请求地址
     * @param method       HTTP method（null/empty 则 GET）
     * @param headerKeys   自定义 headers keys
     * @param headerValues 自定义 headers values（与 headerKeys 按下标对齐）
     * @param readTimeoutMs 可选的连接/读超时覆盖（<=0 则用共享 client 默认）
     * @return FetchSyncResult；失败返回 null
     */
    public static FetchSyncResult fetchSyncEx(String url, String method,
                                                String[] headerKeys, String[] headerValues,
                                                int readTimeoutMs) {
        // Checking with HttpUrl.parse first keeps Request.Builder.url, which sits outside the try
        // below, from throwing on a malformed URL.
        if (url == null || url.isEmpty() || HttpUrl.parse(url) == null) return null;
        final String finalMethod = (method == null || method.isEmpty()) ? "GET" : method;
        OkHttpClient client = getSharedClient();
        // Overrides connect and read only; the write timeout keeps the shared 30 s.
        if (readTimeoutMs > 0) {
            client = client.newBuilder()
                    .connectTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                    .build();
        }

        Request.Builder rb = new Request.Builder().url(url);
        if ("GET".equalsIgnoreCase(finalMethod)) {
            rb.get();
        } else {
            rb.method(finalMethod, null);
        }
        if (headerKeys != null && headerValues != null) {
            int len = Math.min(headerKeys.length, headerValues.length);
            for (int i = 0; i < len; i++) {
                if (headerKeys[i] != null && headerValues[i] != null) {
                    rb.addHeader(headerKeys[i], headerValues[i]);
                }
            }
        }
        // 同样关闭透明 gzip
        {
            // Same rule as in start: an Accept-Encoding key supplied by the caller disables the
            // identity header, otherwise identity is added.
            boolean hasAcceptEncoding = false;
            if (headerKeys != null) {
                for (String k : headerKeys) {
                    if ("Accept-Encoding".equalsIgnoreCase(k)) { hasAcceptEncoding = true; break; }
                }
            }
            if (!hasAcceptEncoding) rb.addHeader("Accept-Encoding", "identity");
        }

        // Blocks the calling thread. try-with-resources closes the response, and any Exception,
        // including a failure while reading the body, yields null.
        try (Response response = client.newCall(rb.build()).execute()) {
            FetchSyncResult result = new FetchSyncResult();
            result.statusCode = response.code();
            int headerCount = response.headers().size();
            result.headerKeys = new String[headerCount];
            result.headerValues = new String[headerCount];
            for (int i = 0; i < headerCount; i++) {
                result.headerKeys[i] = response.headers().name(i);
                result.headerValues[i] = response.headers().value(i);
            }
            // The body is read fully into memory only for non-HEAD requests with status below 400;
            // otherwise result.body stays null while status and headers are filled.
            if (result.statusCode < 400 && !"HEAD".equalsIgnoreCase(finalMethod)) {
                ResponseBody body = response.body();
                result.body = (body != null) ? body.bytes() : null;
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // ================================================================
    // 异常映射
    // ================================================================

    // 把 Java 异常映射为 ERR_* 错误码：先按异常类型，再按消息关键字。
    private static int mapException(Exception e) {
        // Type checks run before keyword checks, so order decides overlaps. A
        // SocketTimeoutException saying "failed to connect" gives ERR_CONNECTION_TIMEOUT, and one
        // saying "Read timed out" gives ERR_READ_TIMEOUT.
        if (e == null) return ERR_UNKNOWN;
        if (e instanceof SocketTimeoutException) {
            // maps to a connection timeout if the message includes "connect"; otherwise it is a read/IO timeout
            String msg = e.getMessage();
            if (msg != null && msg.toLowerCase(Locale.ROOT).contains("connect")) return ERR_CONNECTION_TIMEOUT;
            return ERR_READ_TIMEOUT;
        }
        if (e instanceof UnknownHostException) {
            return ERR_CANNOT_RESOLVE_HOSTNAME;
        }
        if (e instanceof SSLHandshakeException
            || e instanceof SSLPeerUnverifiedException) {
            // 消息表明连接被重置/中断时归为 connection_aborted，否则归为证书错误
            String msg = e.getMessage();
            // A null message becomes empty, which matches no keyword, so the exception is reported
            // as a certificate error.
            String lower = (msg != null) ? msg.toLowerCase(Locale.ROOT) : "";
            if (lower.contains("connection reset")
                    || lower.contains("reset by peer")
                    || lower.contains("broken pipe")
                    || lower.contains("connection abort")) {
                return ERR_CONNECTION_ABORTED;
            }
            return ERR_HTTPS_CERTIFICATE_ERROR;
        }
        if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
            return ERR_NETWORK_UNAVAILABLE;
        }
        // A SocketException whose message matches neither group is not returned here; it falls
        // through to the keyword checks further down.
        if (e instanceof SocketException) {
            // 本地关闭 socket 归为 read timeout；对端重置/断管归为 connection_aborted
            String msg = e.getMessage();
            String s = (msg != null) ? msg.toLowerCase(Locale.ROOT) : "";
            if (s.contains("socket is closed") || s.contains("socket closed")) {
                return ERR_READ_TIMEOUT;
            }
            if (s.contains("reset") || s.contains("broken pipe") || s.contains("connection abort")) {
                return ERR_CONNECTION_ABORTED;
            }
        }
        // Reached only when the exception is none of the earlier types.
        if (e instanceof EOFException) {
            return ERR_CONNECTION_ABORTED;
        }
        // 其余按消息（无消息时用类名）中的关键字分类
        String m = e.getMessage();
        // With a null message the class name is searched, so an exception with no message whose
        // class name contains "timeout" still maps to a timeout code.
        String lower = ((m != null) ? m : e.getClass().getName()).toLowerCase(Locale.ROOT);
        // Timeout keywords are checked before SSL ones: "SSL handshake timed out" gives
        // ERR_READ_TIMEOUT, because the message contains "timed out" but not "connect".
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return lower.contains("connect") ? ERR_CONNECTION_TIMEOUT : ERR_READ_TIMEOUT;
        }
        if (lower.contains("connection reset") || lower.contains("reset by peer")
            || lower.contains("broken pipe") || lower.contains("stream was reset")
            || lower.contains("connection abort")
            || lower.contains("connection shutdown")
            || lower.contains("connectionshutdownexception")
            || lower.contains("unexpected end of stream")) {
            return ERR_CONNECTION_ABORTED;
        }
        if (lower.contains("ssl") || lower.contains("certificate") || lower.contains("handshake")
            || lower.contains("trust anchor")) {
            return ERR_HTTPS_CERTIFICATE_ERROR;
        }
        if (lower.contains("unable to resolve") || lower.contains("no address")
            || lower.contains("nodename nor servname")) {
            return ERR_CANNOT_RESOLVE_HOSTNAME;
        }
        if (lower.contains("unreachable") || lower.contains("connection refused")
            || lower.contains("econnrefused")) {
            return ERR_NETWORK_UNAVAILABLE;
        }
        return ERR_UNKNOWN;
    }

    // 分类入口：网络不可用 → ERR_NETWORK_UNAVAILABLE；
    // 经代理时的建连类异常（含连接超时）→ ERR_PROXY_ERROR；其余交给 mapException。
    static int classifyException(IOException e, boolean usingProxy, boolean networkAvailable) {
        // Example: a proxied ConnectException gives ERR_PROXY_ERROR, the same exception without a
        // proxy gives ERR_NETWORK_UNAVAILABLE through mapException, and with no network both give
        // ERR_NETWORK_UNAVAILABLE.
        if (!networkAvailable) return ERR_NETWORK_UNAVAILABLE;
        if (usingProxy && (e instanceof ConnectException
            || e instanceof NoRouteToHostException
            || e instanceof UnknownHostException)) return ERR_PROXY_ERROR;
        if (usingProxy && e instanceof SocketTimeoutException) {
            String msg = e.getMessage();
            // Only connect timeouts are blamed on the proxy; a read timeout through a proxy goes
            // on to mapException.
            if (msg != null && msg.toLowerCase(Locale.ROOT).contains("connect")) return ERR_PROXY_ERROR;
        }
        return mapException(e);
    }

    // 异常诊断串："类名: 消息"，沿 cause 链最多 3 层（以 " <- " 连接），
    // 控制字符替换为空格，总长不超过 512 字符。
    static String buildExceptionDiagnostic(IOException e) {
        // Example: an IOException with message "a\nb" caused by an EOFException with no message
        // gives "java.io.IOException: a b <- java.io.EOFException". At most three throwables are
        // shown, at depths 0, 1 and 2.
        if (e == null) return "";
        StringBuilder sb = new StringBuilder(512);
        Throwable t = e;
        int depth = 0;
        // The length check happens before a class name and separator are appended, so the text can
        // briefly pass 512; the setLength after the loop cuts it back.
        while (t != null && depth <= 2 && sb.length() < 512) {
            if (depth > 0) sb.append(" <- ");
            sb.append(t.getClass().getName());
            String msg = t.getMessage();
            if (msg != null && !msg.isEmpty()) {
                sb.append(": ");
                for (int i = 0; i < msg.length() && sb.length() < 512; i++) {
                    char c = msg.charAt(i);
                    if (Character.isISOControl(c)) c = ' ';
                    sb.append(c);
                }
            }
            Throwable next = t.getCause();
            // Stops a cause chain that points directly back to itself; longer cycles are bounded
            // by the depth limit.
            if (next == t) break;
            t = next;
            depth++;
        }
        if (sb.length() > 512) sb.setLength(512);
        return sb.toString();
    }

    // ================================================================
    // Native 回调声明 — C++ 侧实现
    // ================================================================

    private static native void nativeOnHeaders(long nativePtr, int statusCode,
                                                String[] headerKeys, String[] headerValues,
                                                String effectiveUrl);
    /**
     * Static natives receive the instance's pointer explicitly, so native code can route a
     * callback without holding a reference to this Java object.
     */
    private static native void nativeOnData(long nativePtr, byte[] data, int length);
    private static native void nativeOnDataDirect(long nativePtr, ByteBuffer buf, int length);
    private static native void nativeOnComplete(long nativePtr);
    private static native void nativeOnError(long nativePtr, int errorCode, int httpStatus, String diagnostic,
                                              boolean proxyInErrorPath, String proxyIdentity);
    // 计时事件：事件序号 + 耗时（ns）
    private static native void nativeOnTimingEvent(long nativePtr, int eventIdx, long elapsedNs);
    // 对端 IP
    private static native void nativeOnRemoteIp(long nativePtr, String remoteIp);
    // 连接信息：连接标识、是否复用、协议码、对端 IP
    private static native void nativeOnConnInfo(long nativePtr, int connId, boolean reusedConn, int protocolCode, String remoteIp);

    /**
     * OkHttp EventListener — 记录 DNS/TCP/TLS/TTFB/总耗时等阶段时间并回调 C++，
     * 同时跟踪当前连接、代理使用情况与失败路由。
     */
    private static final class MgrpEventListener extends EventListener {
        /**
         * A new listener per call, because the fields below hold per-call timestamps and the DNS
         * host.
         */
        static final EventListener.Factory FACTORY = call -> new MgrpEventListener();

        /**
         * Zero means the phase has not started on this call. connectionAcquired treats a zero
         * connectStartNs as reuse of a pooled connection.
         */
        private long dnsStartNs = 0;
        private long connectStartNs = 0;
        private long tlsStartNs = 0;
        private long callStartNs = 0;
        // dnsStart 时记录的域名，作为失败路由记录的 key
        private String dnsHost = null;

        /** 通过 Request tag 取回发起本次 Call 的 OkHttpNetworkClient；可能为 null。 */
        private static OkHttpNetworkClient clientOf(Call call) {
            // Null for calls without the tag, such as fetchSyncEx requests. connectFailed and
            // connectEnd still update FailedRouteRegistry for those calls, because that part does
            // not depend on a client.
            return call.request().tag(OkHttpNetworkClient.class);
        }

        // env `MGRP_SS_H2_WINDOW_KB`（KB）换算出的字节数；未设置或无效为 -1，MIN_VALUE 表示尚未解析
        private static volatile int sH2WindowBytes = Integer.MIN_VALUE;
        // 反射得到的 http2Connection 字段；解析失败为 null
        private static Field sHttp2Field = null;
        /**
         * sHttp2Field is written before this volatile flag, so a thread that sees true also sees
         * the field, even when it is null.
         */
        private static volatile boolean sHttp2FieldResolved = false;

        /**
         * Concurrent first calls may each parse the environment, but they store the same value.
         * "256" gives 262144 bytes, while "0", "-4" or "abc" give -1, which disables the HTTP/2
         * settings step.
         */
        private static int resolveH2WindowBytes() {
            int v = sH2WindowBytes;
            if (v == Integer.MIN_VALUE) {
                int def = -1;
                try {
                    String env = System.getenv("MGRP_SS_H2_WINDOW_KB");
                    if (env != null) {
                        int kb = Integer.parseInt(env.trim());
                        if (kb > 0) def = kb * 1024;
                    }
                } catch (Throwable ignored) {}
                sH2WindowBytes = def;
                v = def;
            }
            return v;
        }

        @Override
        public void callStart(Call call) {
            // Baseline for TTFB and total time; callStartNs stays non-zero for the rest of the
            // call.
            callStartNs = System.nanoTime();
        }

        /** 协议码：null → 0，HTTP/1.x → 1，HTTP/2 → 2，其他 → 3 */
        private static int protoCodeOf(Protocol p) {
            // For example HTTP_1_1 gives 1, H2_PRIOR_KNOWLEDGE gives 2, and any other protocol
            // gives 3.
            if (p == null) return 0;
            switch (p) {
                case HTTP_1_0:
                case HTTP_1_1: return 1;
                case HTTP_2:
                case H2_PRIOR_KNOWLEDGE: return 2;
                default: return 3;
            }
        }

        @Override
        public void connectionAcquired(Call call, Connection connection) {
            // Both connection fields are set here. connectionReleased later clears only
            // mConnection, so onFailure can still retire the connection through mLastConnection.
            OkHttpNetworkClient self = clientOf(call);
            if (self != null && connection != null) {
                self.mConnection = connection;
                self.mLastConnection = connection;
                // 本次 Call 未经过 connectStart，说明拿到的是连接池中复用的连接
                boolean reused = (connectStartNs == 0);
                // identityHashCode is used as the connection id; calls served by the same
                // connection object report the same number.
                int id = System.identityHashCode(connection);
                String ipHost = "";
                try {
                    Socket s = connection.socket();
                    if (s != null && s.getInetAddress() != null) {
                        ipHost = s.getInetAddress().getHostAddress();
                    }
                } catch (Throwable ignored) {}
                self.invokeNativeConnInfo(id, reused, protoCodeOf(connection.protocol()), ipHost);
            }

            // 设置了 MGRP_SS_H2_WINDOW_KB 时，通过反射对 HTTP/2 连接下发 Settings。
            // 反射失败时静默跳过。
            int windowBytes = resolveH2WindowBytes();
            // Runs on every acquisition when the variable is set, including reused connections, so
            // settings may be applied to the same connection more than once.
            if (windowBytes > 0 && connection != null) try {
                if (!sHttp2FieldResolved) {
                    synchronized (MgrpEventListener.class) {
                        if (!sHttp2FieldResolved) {
                            Field f = null;
                            try {
                                // Looked up on the runtime class of the first connection seen and
                                // cached for all later connections; if lookup fails once, it is
                                // never retried.
                                f = connection.getClass().getDeclaredField("http2Connection");
                                f.setAccessible(true);
                            } catch (Throwable ignored) {
                                f = null;
                            }
                            sHttp2Field = f;
                            sHttp2FieldResolved = true;
                        }
                    }
                }
                Field f = sHttp2Field;
                // Returns from the listener method, skipping only the settings step; connection
                // info was already reported above.
                if (f == null) return;
                Object h2 = f.get(connection);
                if (h2 instanceof Http2Connection) {
                    Settings s = new Settings();
                    // Settings.set is reached by reflection and given identifier 4 with
                    // windowBytes as the value; the filled Settings object is then applied through
                    // setSettings. Any reflection or apply failure is swallowed.
                    Method setMethod = Settings.class.getDeclaredMethod("set", int.class, int.class);
                    setMethod.setAccessible(true);
                    setMethod.invoke(s, 4, windowBytes);
                    ((Http2Connection) h2).setSettings(s);
                }
            } catch (Throwable ignored) {}
        }

        @Override
        public void connectionReleased(Call call, Connection connection) {
            // Clears the field only if it still points at this connection, so a release of an
            // older connection cannot wipe a newer one.
            OkHttpNetworkClient self = clientOf(call);
            // 只清空 mConnection，mLastConnection 保留
            if (self != null && connection != null && self.mConnection == connection) {
                self.mConnection = null;
            }
        }

        @Override
        public void connectFailed(Call call, InetSocketAddress address, Proxy proxy,
                                   Protocol protocol, IOException error) {
            // 记录 (host, ip) 连接失败，供 FailureAwareDns 排序使用；已取消的 Call 不记录
            try {
                // Connect failures of cancelled calls are ignored, so aborting a download does not
                // push that IP down in later DNS results.
                if (call != null && call.isCanceled()) return;
                if (address == null) return;
                InetAddress ia = address.getAddress();
                if (ia == null) return;
                // dnsHost is null if this call never ran a DNS phase, and record then ignores the
                // failure.
                FailedRouteRegistry.record(dnsHost, ia);
            } catch (Throwable ignored) {}
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            // The domain is saved as the registry key for this call's connect failures and
            // successes.
            dnsStartNs = System.nanoTime();
            dnsHost = domainName;
        }

        @Override
        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
            OkHttpNetworkClient self = clientOf(call); if (self == null) return;
            // Measured from dnsStart on this same listener instance, so each call reports its own
            // lookup time.
            self.invokeNativeTimingEvent(EVENT_DNS_MS, System.nanoTime() - dnsStartNs);
        }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            // May run once per route attempt; each call restarts the connect timer and overwrites
            // the proxy fields, so they describe the latest attempt.
            connectStartNs = System.nanoTime();
            OkHttpNetworkClient self = clientOf(call);
            if (self != null) {
                // 只有非 DIRECT 的 Proxy 才算经过代理
                boolean isProxy = (proxy != null && proxy.type() != Proxy.Type.DIRECT);
                // Only a non-DIRECT proxy counts, so NO_PROXY and direct routes leave the identity
                // empty.
                self.mProxyIdentity = isProxy ? OkHttpProxyEvidence.identityOf(proxy) : "";
                self.mUsingProxy = isProxy;
                // 新建连接开始，清掉之前记录的连接
                self.mLastConnection = null;
            }
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            OkHttpNetworkClient self = clientOf(call);
            if (self != null) {
                long now = System.nanoTime();
                // Example: dnsStart at 0 ms, connectStart at 20 ms and connectEnd at 80 ms report
                // TCP 60 ms and CONNECT 80 ms; without a DNS phase both would be 60 ms.
                self.invokeNativeTimingEvent(EVENT_TCP_MS, now - connectStartNs);
                // CONNECT 耗时从 dnsStart 起算；没有 DNS 阶段时从 connectStart 起算
                long connectElapsed = (dnsStartNs != 0) ? (now - dnsStartNs) : (now - connectStartNs);
                self.invokeNativeTimingEvent(EVENT_CONNECT_MS, connectElapsed);
                if (inetSocketAddress != null) {
                    InetAddress addr = inetSocketAddress.getAddress();
                    if (addr != null) {
                        self.invokeNativeRemoteIp(addr.getHostAddress());
                    }
                }
            }
            // 建连成功，清除该路由的失败记录
            if (inetSocketAddress != null) {
                try {
                    InetAddress ia = inetSocketAddress.getAddress();
                    if (ia != null) {
                        // A successful connect removes the IP from the host's failure list whether
                        // or not the call carries a client tag.
                        FailedRouteRegistry.clear(dnsHost, ia);
                    }
                } catch (Throwable ignored) {}
            }
        }

        @Override
        public void secureConnectStart(Call call) {
            // Start time for the TLS interval reported in secureConnectEnd.
            tlsStartNs = System.nanoTime();
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            OkHttpNetworkClient self = clientOf(call); if (self == null) return;
            // Reported only for connections that performed a handshake; reused or plain-HTTP
            // connections send no TLS event.
            self.invokeNativeTimingEvent(EVENT_TLS_MS, System.nanoTime() - tlsStartNs);
        }

        @Override
        public void responseHeadersStart(Call call) {
            OkHttpNetworkClient self = clientOf(call); if (self == null) return;
            // TTFB runs from callStart, so it includes DNS, connect, TLS and writing the request,
            // not just the server's response time.
            if (callStartNs != 0) {
                self.invokeNativeTimingEvent(EVENT_TTFB_MS, System.nanoTime() - callStartNs);
            }
        }

        @Override
        public void callEnd(Call call) {
            OkHttpNetworkClient self = clientOf(call); if (self == null) return;
            if (callStartNs != 0) {
                // Sent for a successful call and, through callFailed, for a failed one.
                self.invokeNativeTimingEvent(EVENT_TOTAL_MS, System.nanoTime() - callStartNs);
            }
        }

        @Override
        public void callFailed(Call call, IOException ioe) {
            // 失败时同样上报总耗时
            callEnd(call);
        }
    }

    /**
     * 组合 EventListener — 把事件依次转发给两个 listener:
     *   - mPrimary: MgrpEventListener（生产路径）
     *   - mSecondary: 测试 factory 创建的 listener
     */
    private static final class CombinedEventListener extends EventListener {
        /**
         * An event reaches the two listeners only if it is overridden here; each one is passed to
         * the primary first, then the secondary.
         */
        private final EventListener mPrimary;
        private final EventListener mSecondary;
        CombinedEventListener(EventListener primary, EventListener secondary) {
            mPrimary = primary;
            mSecondary = secondary;
        }
        @Override public void callStart(Call call) {
            mPrimary.callStart(call); mSecondary.callStart(call);
        }
        @Override public void dnsStart(Call call, String domainName) {
            mPrimary.dnsStart(call, domainName); mSecondary.dnsStart(call, domainName);
        }
        @Override public void dnsEnd(Call call, String domainName,
                                     List<InetAddress> inetAddressList) {
            mPrimary.dnsEnd(call, domainName, inetAddressList);
            mSecondary.dnsEnd(call, domainName, inetAddressList);
        }
        @Override public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            mPrimary.connectStart(call, inetSocketAddress, proxy);
            mSecondary.connectStart(call, inetSocketAddress, proxy);
        }
        @Override public void connectEnd(Call call, InetSocketAddress inetSocketAddress,
                                         Proxy proxy, Protocol protocol) {
            mPrimary.connectEnd(call, inetSocketAddress, proxy, protocol);
            mSecondary.connectEnd(call, inetSocketAddress, proxy, protocol);
        }
        @Override public void secureConnectStart(Call call) {
            mPrimary.secureConnectStart(call); mSecondary.secureConnectStart(call);
        }
        @Override public void secureConnectEnd(Call call, Handshake handshake) {
            mPrimary.secureConnectEnd(call, handshake); mSecondary.secureConnectEnd(call, handshake);
        }
        @Override public void responseHeadersStart(Call call) {
            mPrimary.responseHeadersStart(call); mSecondary.responseHeadersStart(call);
        }
        @Override public void callEnd(Call call) {
            mPrimary.callEnd(call); mSecondary.callEnd(call);
        }
        @Override public void callFailed(Call call, IOException ioe) {
            mPrimary.callFailed(call, ioe); mSecondary.callFailed(call, ioe);
        }
    }

    // ── per-host 失败路由注册表：每个 host 最多保留 8 条（超出时淘汰最早插入的），每条 TTL 120s。
    // Entry key = ip.getHostAddress()。
    static final class FailedRouteRegistry {
        /**
         * At most eight failed IPs per host, each expiring 120 seconds (in nanoseconds) after it
         * was recorded.
         */
        private static final int MAX_PER_HOST = 8;
        private static final long TTL_NS = 120_000_000_000L;
        /**
         * Each per-host map keeps insertion order and is guarded by its own monitor; the
         * concurrent outer map only hands out those maps.
         */
        private static final ConcurrentHashMap<String, LinkedHashMap<String, Long>> sFailedByHost
            = new ConcurrentHashMap<>();

        static void record(String host, InetAddress ip) {
            if (host == null || ip == null) return;
            long now = System.nanoTime();
            LinkedHashMap<String, Long> perHost = sFailedByHost.get(host);
            if (perHost == null) {
                final LinkedHashMap<String, Long> created = new LinkedHashMap<>();
                // putIfAbsent means concurrent first records for one host agree on a single map;
                // the loser uses the winner's map.
                final LinkedHashMap<String, Long> existing = sFailedByHost.putIfAbsent(host, created);
                perHost = (existing != null) ? existing : created;
            }
            synchronized (perHost) {
                purgeExpiredLocked(perHost, now);
                // Recording an IP that is already listed refreshes its timestamp but keeps its
                // original insertion position, so eviction order follows first insertion.
                perHost.put(ip.getHostAddress(), now);
                // Removes from the front of insertion order: a ninth distinct IP evicts the one
                // inserted first.
                while (perHost.size() > MAX_PER_HOST) {
                    Iterator<String> it = perHost.keySet().iterator();
                    if (!it.hasNext()) break;
                    it.next();
                    it.remove();
                }
            }
        }

        static void clear(String host, InetAddress ip) {
            if (host == null || ip == null) return;
            LinkedHashMap<String, Long> perHost = sFailedByHost.get(host);
            if (perHost == null) return;
            // Removes only this IP; other failed addresses for the host keep their timestamps.
            synchronized (perHost) { perHost.remove(ip.getHostAddress()); }
        }

        /**
         * 该 host 下此 IP 是否在 TTL 内记录过连接失败。
         */
        static boolean isFailed(String host, InetAddress ip) {
            // Expired entries are purged on every lookup, so a result never reflects a failure
            // older than the TTL.
            if (host == null || ip == null) return false;
            LinkedHashMap<String, Long> perHost = sFailedByHost.get(host);
            if (perHost == null) return false;
            synchronized (perHost) {
                purgeExpiredLocked(perHost, System.nanoTime());
                return perHost.containsKey(ip.getHostAddress());
            }
        }

        // 调用方须持有 perHost 的锁
        private static void purgeExpiredLocked(LinkedHashMap<String, Long> perHost, long now) {
            for (Iterator<Map.Entry<String, Long>> it = perHost.entrySet().iterator(); it.hasNext();) {
                // An entry expires only when strictly more than TTL_NS has passed; at exactly 120
                // s it still counts as failed.
                if (now - it.next().getValue() > TTL_NS) it.remove();
            }
        }
    }

    /**
     * 失败感知 DNS。委托 Dns.SYSTEM 解析，再把 FailedRouteRegistry 中近期失败的 IP
     * 移到列表末尾（不丢弃），其余保持原顺序。
     */
    static final class FailureAwareDns implements Dns {
        @Override public List<InetAddress> lookup(String hostname)
                throws UnknownHostException {
            // An UnknownHostException from the system resolver propagates unchanged; only a
            // successful result is reordered.
            List<InetAddress> raw = Dns.SYSTEM.lookup(hostname);
            return orderByRecentFailure(hostname, raw);
        }

        /**
         * 健康 IP 在前、近期失败 IP 在后；null 或不超过 1 个地址、或无失败 IP 时原样返回。
         */
        List<InetAddress> orderByRecentFailure(String host, List<InetAddress> raw) {
            // Example: [A, B, C] with A failed gives [B, C, A]. If every address failed, a new
            // list in the original order is returned.
            if (raw == null || raw.size() <= 1) return raw;
            List<InetAddress> healthy = new ArrayList<>(raw.size());
            List<InetAddress> failed = new ArrayList<>(2);
            for (InetAddress ia : raw) {
                if (FailedRouteRegistry.isFailed(host, ia)) failed.add(ia);
                else healthy.add(ia);
            }
            if (failed.isEmpty()) return raw;
            healthy.addAll(failed);
            return healthy;
        }
    }
}

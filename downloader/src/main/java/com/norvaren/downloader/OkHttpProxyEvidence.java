package com.norvaren.downloader;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;

/**
 * Tells whether a proxy stood in a failed request's path, and names it. The evidence is what
 * OkHttpNetworkClient saw at connect, a proxy status (407), ERR_PROXY_ERROR, or the proxy that
 * the system's ProxySelector gives for the request URL.
 */
final class OkHttpProxyEvidence {

    private static final int HTTP_PROXY_AUTH_REQUIRED = 407;

    static final class Evidence {
        final boolean inPath;
        /** "type://host:port", or "" when no proxy is known. */
        final String identity;

        Evidence(boolean inPath, String identity) {
            this.inPath = inPath;
            this.identity = identity;
        }
    }

    private OkHttpProxyEvidence() {}

    static Evidence combine(boolean usingProxy, String proxyIdentity, int httpStatus, int errorCode,
                            String requestUrl) {
        if (usingProxy) {
            return new Evidence(true, proxyIdentity != null ? proxyIdentity : "");
        }
        String selected = identityOf(selectedProxy(requestUrl));
        boolean proxyFailure = httpStatus == HTTP_PROXY_AUTH_REQUIRED
            || errorCode == OkHttpNetworkClient.ERR_PROXY_ERROR;
        return new Evidence(proxyFailure || !selected.isEmpty(), selected);
    }

    /** "type://host:port" of a proxy; "" for null, DIRECT or an address that is not a socket address. */
    static String identityOf(Proxy proxy) {
        if (proxy == null || proxy.type() == Proxy.Type.DIRECT) return "";
        SocketAddress address = proxy.address();
        if (!(address instanceof InetSocketAddress)) return "";
        InetSocketAddress inet = (InetSocketAddress) address;
        return proxy.type().name().toLowerCase(Locale.ROOT) + "://"
            + inet.getHostString() + ":" + inet.getPort();
    }

    /** The first non-DIRECT proxy that the system's ProxySelector gives for the URL, or null. */
    private static Proxy selectedProxy(String requestUrl) {
        if (requestUrl == null || requestUrl.isEmpty()) return null;
        try {
            ProxySelector selector = ProxySelector.getDefault();
            if (selector == null) return null;
            List<Proxy> proxies = selector.select(URI.create(requestUrl));
            if (proxies == null) return null;
            for (Proxy p : proxies) {
                if (p != null && p.type() != Proxy.Type.DIRECT) return p;
            }
        } catch (Throwable ignored) {
            // A URL the selector can't take gives no evidence.
        }
        return null;
    }
}

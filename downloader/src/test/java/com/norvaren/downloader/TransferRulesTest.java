/*
 * Checks the plain rules that a transfer relies on, with no Android runtime and no server. These
 * rules cover the body length a response promises, how IOExceptions map to the core's error codes,
 * the diagnostic text, the order of DNS addresses, the leases for background terminal states, and
 * the evidence that a proxy is in the path. Most cases are fixed inputs with a known result. The
 * DNS, lease and proxy tests also touch static state (the failed-route registry, the lease owner
 * and the default ProxySelector), and each returns it to its starting state before it ends.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

/** The rules that a transfer rests on. */
public class TransferRulesTest {
    // OkHttpNetworkClient's codes for the core.
    private static final int NETWORK_UNAVAILABLE = 1;
    /**
     * The codes are repeated here as literals, so a change to the client's numbering must be
     * copied here too.
     */
    private static final int CONNECTION_TIMEOUT = 2;
    private static final int READ_TIMEOUT = 3;
    private static final int CERTIFICATE = 4;
    private static final int CANNOT_RESOLVE = 5;
    private static final int UNKNOWN = 7;
    private static final int PROXY = 11;
    private static final int ABORTED = 12;

    @Test
    public void promisedLengthComesFromContentLengthOrA206Span() {
        // Content-Length is trimmed of surrounding whitespace but must be bare digits, so "+42"
        // gives -1. A HEAD request, a chunked body or a non-2xx status also gives -1, whatever the
        // header says.
        assertEquals(1000, FrameLengthPolicy.parsePromisedBodyLength(200, "GET", "1000", null, null));
        assertEquals(42, FrameLengthPolicy.parsePromisedBodyLength(200, "GET", " 42\t", null, null));
        assertEquals(-1, FrameLengthPolicy.parsePromisedBodyLength(200, "HEAD", "1000", null, null));
        assertEquals(-1, FrameLengthPolicy.parsePromisedBodyLength(200, "GET", "1000", "chunked", null));
        assertEquals(-1, FrameLengthPolicy.parsePromisedBodyLength(404, "GET", "1000", null, null));
        assertEquals(-1, FrameLengthPolicy.parsePromisedBodyLength(200, "GET", "+42", null, null));
        // For a 206 the span in Content-Range decides, even when Content-Length is unreadable or
        // missing: 199 - 100 + 1 = 100. The total after the slash may be "*".
        assertEquals(100, FrameLengthPolicy.parsePromisedBodyLength(206, "GET", "x", null, "bytes 100-199/1000"));
        assertEquals(100, FrameLengthPolicy.parsePromisedBodyLength(206, "GET", null, null, "bytes 100-199/*"));
        assertEquals(Long.valueOf(10), FrameLengthPolicy.parseContentRangeSpan("bytes 0-9"));
        // An end below the start is no span at all. The 16-digit string is refused outright rather
        // than parsed.
        assertNull(FrameLengthPolicy.parseContentRangeSpan("bytes 9-0/10"));
        assertNull(FrameLengthPolicy.parseStrictDigits("1234567890123456"));

        // reconcile(promised, received): -1 promised means there is nothing to check. Otherwise
        // the received count is matched against the promise, and fewer or more bytes than promised
        // are told apart.
        assertEquals(FrameLengthPolicy.Verdict.NO_PROMISE, FrameLengthPolicy.reconcile(-1, 5));
        assertEquals(FrameLengthPolicy.Verdict.MATCH, FrameLengthPolicy.reconcile(5, 5));
        assertEquals(FrameLengthPolicy.Verdict.SHORTFALL, FrameLengthPolicy.reconcile(5, 4));
        assertEquals(FrameLengthPolicy.Verdict.OVERRUN, FrameLengthPolicy.reconcile(5, 6));
    }

    @Test
    public void exceptionsAreClassifiedByTypeThenMessage() {
        // A SocketTimeoutException is a connect timeout only when its message says "connect"; any
        // other message counts as a read timeout.
        assertEquals(CONNECTION_TIMEOUT, classify(new SocketTimeoutException("connect timed out")));
        assertEquals(READ_TIMEOUT, classify(new SocketTimeoutException("Read timed out")));
        assertEquals(CANNOT_RESOLVE, classify(new UnknownHostException("cdn.example")));
        // The message outranks the type here: a reset during the TLS handshake is ABORTED, while
        // other handshake failures count as certificate errors.
        assertEquals(ABORTED, classify(new SSLHandshakeException("Connection reset by peer")));
        assertEquals(CERTIFICATE, classify(new SSLHandshakeException("chain validation failed")));
        assertEquals(NETWORK_UNAVAILABLE, classify(new ConnectException("Connection refused")));
        // A closed socket is expected to count as a read timeout, and a reset as ABORTED.
        assertEquals(READ_TIMEOUT, classify(new SocketException("Socket closed")));
        assertEquals(ABORTED, classify(new SocketException("Connection reset")));
        assertEquals(ABORTED, classify(new EOFException()));
        // Plain IOExceptions are classified by the text of their message alone, and unmatched text
        // falls to UNKNOWN (7).
        assertEquals(ABORTED, classify(new IOException("unexpected end of stream")));
        assertEquals(CERTIFICATE, classify(new IOException("Trust anchor for certification path not found")));
        assertEquals(CANNOT_RESOLVE, classify(new IOException("Unable to resolve host")));
        assertEquals(NETWORK_UNAVAILABLE, classify(new IOException("Network is unreachable")));
        assertEquals(UNKNOWN, classify(new IOException("something else")));
    }

    @Test
    public void aDownNetworkOrAProxyOverridesTheMapping() {
        // With the last flag false, which the test name calls a down network, even a certificate
        // failure reports NETWORK_UNAVAILABLE.
        assertEquals(NETWORK_UNAVAILABLE,
            OkHttpNetworkClient.classifyException(new SSLHandshakeException("bad cert"), false, false));
        // With both flags true, failures while connecting or resolving are blamed on the proxy.
        assertEquals(PROXY, OkHttpNetworkClient.classifyException(new ConnectException("refused"), true, true));
        assertEquals(PROXY, OkHttpNetworkClient.classifyException(new UnknownHostException("proxy"), true, true));
        assertEquals(PROXY,
            OkHttpNetworkClient.classifyException(new SocketTimeoutException("connect timed out"), true, true));
        // A read timeout keeps its own code even when a proxy is in the path, because it happens
        // after the connection is made.
        assertEquals(READ_TIMEOUT,
            OkHttpNetworkClient.classifyException(new SocketTimeoutException("Read timed out"), true, true));
    }

    @Test
    public void diagnosticFollowsThreeCausesCleansControlsAndCaps() {
        EOFException eof = new EOFException("d");
        eof.initCause(new IOException("too deep"));
        // The chain here is IOException, then SocketException, then EOFException, then "too deep".
        // Only three links are expected in the text, so the fourth is dropped. The newline in
        // "a\nb" becomes a space.
        IOException e = new IOException("a\nb", new SocketException("c").initCause(eof));
        assertEquals("java.io.IOException: a b <- java.net.SocketException: c <- java.io.EOFException: d",
            OkHttpNetworkClient.buildExceptionDiagnostic(e));
        char[] longMessage = new char[2000];
        Arrays.fill(longMessage, 'x');
        // A 2000-character message is cut so that the whole diagnostic is 512 characters long. A
        // null exception gives an empty string, not a null.
        assertEquals(512, OkHttpNetworkClient.buildExceptionDiagnostic(new IOException(new String(longMessage))).length());
        assertEquals("", OkHttpNetworkClient.buildExceptionDiagnostic(null));
    }

    @Test
    public void recentlyFailedAddressesGoLastUntilCleared() throws Exception {
        InetAddress a = InetAddress.getByName("10.0.0.1");
        InetAddress b = InetAddress.getByName("10.0.0.2");
        InetAddress c = InetAddress.getByName("10.0.0.3");
        OkHttpNetworkClient.FailureAwareDns dns = new OkHttpNetworkClient.FailureAwareDns();
        // The registry is reached through static methods, so its entries do not belong to the dns
        // instance. The entry is cleared at the end of the test.
        OkHttpNetworkClient.FailedRouteRegistry.record("cdn.order.test", b);
        // The failed address b moves to the end, and a and c keep their order. Another host's list
        // stays as it is, because failures are kept per host.
        assertEquals(Arrays.asList(a, c, b), dns.orderByRecentFailure("cdn.order.test", Arrays.asList(a, b, c)));
        assertEquals(Arrays.asList(a, b, c), dns.orderByRecentFailure("other.order.test", Arrays.asList(a, b, c)));
        OkHttpNetworkClient.FailedRouteRegistry.clear("cdn.order.test", b);
        assertEquals(Arrays.asList(a, b, c), dns.orderByRecentFailure("cdn.order.test", Arrays.asList(a, b, c)));
    }

    @Test
    public void onlyTheNewestOpenLeaseTakesAndATerminalIsTakenOnce() {
        int[] next = {1};
        // The source returns whatever state next[0] holds. In the stub core, 1 is a download still
        // running, and 2 is a finished episode.
        BackgroundTerminalConsumer.TerminalSource source = () -> next[0];
        BackgroundTerminalConsumer.Lease older = BackgroundTerminalConsumer.acquire();
        try (BackgroundTerminalConsumer.Lease newer = BackgroundTerminalConsumer.acquire()) {
            // Only the newest lease may take, even while the older one is still open.
            assertEquals(BackgroundTerminalConsumer.NOT_OWNER, older.take(source));
            assertEquals(1, newer.take(source));
            // A running state (1) can be taken again and again. The terminal state (2) is handed
            // out once, and a second take gets TERMINAL_ALREADY_CONSUMED.
            assertEquals(1, newer.take(source));
            next[0] = 2;
            assertEquals(2, newer.take(source));
            assertEquals(BackgroundTerminalConsumer.TERMINAL_ALREADY_CONSUMED, newer.take(source));
            // Closing the older lease does not end the newer one; only closing the newer lease
            // does.
            older.close();
            assertTrue(newer.isCurrent());
            newer.close();
            assertFalse(newer.isCurrent());
        }
    }

    @Test
    public void proxyEvidenceComesFromConnectStatusCodeOrTheSystemSelector() {
        String url = "http://127.0.0.1:1/file.bin";
        // combine(connect flag, identity, status, error code, url): a proxy is in the path if the
        // connect flag is set, the status is 407 or the code is PROXY. If none of these holds, the
        // system ProxySelector is asked about the url.
        OkHttpProxyEvidence.Evidence seen = OkHttpProxyEvidence.combine(true, "http://10.1.1.1:3128", 0, UNKNOWN, url);
        assertTrue(seen.inPath);
        assertEquals("http://10.1.1.1:3128", seen.identity);
        assertTrue(OkHttpProxyEvidence.combine(false, "", 407, UNKNOWN, url).inPath);
        assertTrue(OkHttpProxyEvidence.combine(false, "", 0, PROXY, url).inPath);
        assertFalse(OkHttpProxyEvidence.combine(false, "", 0, UNKNOWN, url).inPath);
        assertEquals("", OkHttpProxyEvidence.identityOf(Proxy.NO_PROXY));

        // The default selector is replaced for the whole JVM, so the finally block puts back the
        // earlier one.
        ProxySelector previous = ProxySelector.getDefault();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.lan", 8080));
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return Collections.singletonList(proxy); }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
        });
        try {
            OkHttpProxyEvidence.Evidence selected = OkHttpProxyEvidence.combine(false, "", 0, UNKNOWN, url);
            assertTrue(selected.inPath);
            assertEquals("http://proxy.lan:8080", selected.identity);
        } finally {
            ProxySelector.setDefault(previous);
        }
    }

    /**
     * Passes false and then true, which the previous test shows to be the case with no proxy and a
     * network that is up. Only the exception then decides the code.
     */
    private static int classify(IOException e) {
        return OkHttpNetworkClient.classifyException(e, false, true);
    }
}

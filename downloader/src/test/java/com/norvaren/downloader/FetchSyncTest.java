/*
 * Runs OkHttpNetworkClient's synchronous fetches against one local server shared by the whole
 * class, without Robolectric. It covers whole and ranged bodies, status and headers from
 * fetchSyncEx, a 404, and URLs that are empty, null or malformed.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The core's synchronous fetch, against a local server. */
public class FetchSyncTest {
    private static LocalHttpServer server;
    /**
     * 5,000 bytes keep a ranged response easy to check: bytes=4000- is the last 1,000.
     */
    private static final byte[] BODY = LocalHttpServer.bytes(5000);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalHttpServer();
        server.serve("/manifest.bin", BODY);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void fetchSyncReturnsTheBodyAndHonoursRange() {
        assertArrayEquals(BODY, OkHttpNetworkClient.fetchSync(server.url("/manifest.bin"), null));
        // The two-argument form passes its second argument as a Range value, since the result
        // equals the last 1,000 bytes.
        assertArrayEquals(Arrays.copyOfRange(BODY, 4000, 5000),
            OkHttpNetworkClient.fetchSync(server.url("/manifest.bin"), "bytes=4000-"));

        // Headers go in as parallel name and value arrays; here the method is null and the timeout
        // is 0.
        OkHttpNetworkClient.FetchSyncResult ranged = OkHttpNetworkClient.fetchSyncEx(
            server.url("/manifest.bin"), null, new String[] {"Range"}, new String[] {"bytes=4000-"}, 0);
        assertEquals(206, ranged.statusCode);
        // The local server gives the span from the start offset to length − 1, so 4000 of 5000
        // becomes "bytes 4000-4999/5000".
        assertEquals("bytes 4000-4999/5000", header(ranged, "Content-Range"));
    }

    @Test
    public void notFoundIsNullFromFetchSyncAndAStatusFromFetchSyncEx() {
        // fetchSync returns null on a 404, while fetchSyncEx still returns the status and headers,
        // with a null body.
        assertNull(OkHttpNetworkClient.fetchSync(server.url("/missing"), null));
        OkHttpNetworkClient.FetchSyncResult r =
            OkHttpNetworkClient.fetchSyncEx(server.url("/missing"), "GET", null, null, 2000);
        assertEquals(404, r.statusCode);
        assertEquals("0", header(r, "Content-Length"));
        assertNull(r.body);
    }

    @Test
    public void emptyOrUnreachableUrlGivesNull() {
        // None of these inputs throws; each one gives null.
        assertNull(OkHttpNetworkClient.fetchSync("", null));
        assertNull(OkHttpNetworkClient.fetchSyncEx(null, "GET", null, null, 0));
        assertNull(OkHttpNetworkClient.fetchSyncEx("not a url", "GET", null, null, 0));
    }

    /**
     * Searches the parallel arrays by name, ignoring case, and returns the first match, or null
     * when the header is absent.
     */
    private static String header(OkHttpNetworkClient.FetchSyncResult r, String name) {
        for (int i = 0; i < r.headerKeys.length; i++) {
            if (r.headerKeys[i].equalsIgnoreCase(name)) return r.headerValues[i];
        }
        return null;
    }
}

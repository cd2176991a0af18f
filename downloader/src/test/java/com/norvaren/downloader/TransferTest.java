/*
 * Runs whole downloads through the stub core against a local HTTP server, checking the bytes that
 * land in the file, the codes of failed transfers and the effect of a cancel. Each test begins
 * from a fresh process state and a new server, which is closed afterwards. The core's Download
 * object is read on the test thread while callbacks fill it in on OkHttp's threads, so every check
 * first waits for finished or for the first bytes.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norvaren.downloader.stub.MgrpCore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transfers that the core runs through OkHttpNetworkClient, and the errors it is told of. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * 300,000 bytes, large enough that the body arrives in many data callbacks.
     */
    private static final byte[] BODY = LocalHttpServer.bytes(300_000);

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void aTransferLandsWholeInTheFile() throws Exception {
        server.serve("/pack.bin", BODY);
        File file = new File(dir.getRoot(), "pack.bin");
        MgrpCore.Download d = MgrpCore.startDownload(server.url("/pack.bin"), file);
        TestHost.await("the transfer", () -> d.finished);

        assertFalse(d.diagnostic, d.failed);
        assertEquals(200, d.httpStatus);
        assertEquals(BODY.length, d.total);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // A finished download leaves no record file, so nothing would be resumed afterwards.
        assertFalse(MgrpCore.recordOf(file).exists());
        // Indexes 3 and 4 are the time to the first byte and the total time, as the assertion
        // messages name them.
        assertTrue("time to first byte", d.timingsNs[3] > 0);
        assertTrue("total time", d.timingsNs[4] > 0);
    }

    @Test
    public void errorsReachTheCoreWithTheirCodes() throws Exception {
        // No route is served for this path, so the server answers 404; the core expects code 10
        // with that status.
        MgrpCore.Download missing = MgrpCore.startDownload(server.url("/missing.bin"), new File(dir.getRoot(), "m"));
        server.serve("/norange.bin", BODY).ignoreRange = true;
        // Both partial files hold 100 bytes, so each request asks for "bytes=100-". The missing
        // file is empty and sends no Range, which is why exactly two Range headers are recorded.
        MgrpCore.Download noRange = MgrpCore.startDownload(server.url("/norange.bin"), partial("n", 100));
        server.serve("/short.bin", BODY).sendOnly = 500;
        MgrpCore.Download shortBody = MgrpCore.startDownload(server.url("/short.bin"), partial("s", 100));
        TestHost.await("three failures", () -> missing.finished && noRange.finished && shortBody.finished);

        assertTrue(missing.failed);
        assertEquals(10, missing.errorCode);
        assertEquals(404, missing.httpStatus);
        assertTrue(noRange.failed);
        assertEquals(6, noRange.errorCode);
        assertEquals(Arrays.asList("bytes=100-", "bytes=100-"), server.rangeHeaders);
        assertTrue(shortBody.failed);
        assertEquals(12, shortBody.errorCode);
        // The 206 response promises 300,000 - 100 = 299,900 bytes but sends 500, so the frame
        // check reports a shortfall (code 12).
        assertEquals("frame_length_shortfall promised=299900 received=500 status=206", shortBody.diagnostic);
        // The bytes that did arrive are kept: 100 already on disk plus 500 gives 600.
        assertEquals(600, shortBody.file.length());
    }

    @Test
    public void cancelStopsCallbacks() throws Exception {
        // Four million bytes with a 20 ms delay per chunk keep the transfer running long enough to
        // cancel it in the middle.
        server.serve("/slow.bin", LocalHttpServer.bytes(4_000_000)).chunkDelayMs = 20;
        MgrpCore.Download d = MgrpCore.startDownload(server.url("/slow.bin"), new File(dir.getRoot(), "slow"));
        TestHost.await("the first bytes", () -> d.downloaded > 0);
        d.cancel();
        int callbacks = d.callbacks;
        long length = d.file.length();
        // For 300 ms after the cancel, no callback may arrive and the file must not grow, and the
        // download never counts as finished.
        Thread.sleep(300);
        assertEquals(callbacks, d.callbacks);
        assertEquals(length, d.file.length());
        assertFalse(d.finished);
    }

    private File partial(String name, int length) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), Arrays.copyOf(BODY, length));
        return f;
    }
}

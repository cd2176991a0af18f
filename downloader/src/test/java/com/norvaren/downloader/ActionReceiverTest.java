/*
 * Sends the notification's pause, resume and dismissed actions as real broadcasts to
 * MGRPNotificationActionReceiver. It checks their effect on a transfer run by the core in stubs/
 * against the local server, on the shared paused flag and on the dismiss state.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.norvaren.downloader.stub.MgrpCore;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pause all, resume all and dismissed, as the notification broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class ActionReceiverTest {
    private Application app;
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void pauseAndResumeReachTheRunningTransfers() throws Exception {
        byte[] body = LocalHttpServer.bytes(1_000_000);
        server.serve("/pack.bin", body).chunkDelayMs = 10;
        MgrpCore.Download d = MgrpCore.startDownload(server.url("/pack.bin"), new File(app.getFilesDir(), "pack.bin"));
        // Pausing before the first byte would prove nothing, so the test waits for a live
        // transfer.
        TestHost.await("the first bytes", () -> d.downloaded > 0);

        broadcast(MGRPNotificationActionReceiver.ACTION_PAUSE);
        // The first sleep lets the pause take hold, and the second checks the count stays still. A
        // running transfer at 10 ms per 8 KB chunk would gain about 30 chunks, 245,760 bytes, in
        // 300 ms.
        Thread.sleep(300);
        long paused = d.downloaded;
        Thread.sleep(300);
        assertEquals(paused, d.downloaded);
        long[] progress = DownloadNotifier.activeProgress();
        // The notification is built from the core's live progress, so its Paused status and Resume
        // button come from the paused flag, not from the sizes.
        View v = DownloadNotifier.buildProgress(app, "Pack", progress[0], progress[1]).contentView
            .apply(app, new FrameLayout(app));
        assertEquals("Paused", DownloadNotifierTest.text(v, R.id.mgrp_download_status));
        assertEquals("Resume", DownloadNotifierTest.text(v, R.id.mgrp_download_action));

        broadcast(MGRPNotificationActionReceiver.ACTION_RESUME);
        // The flag is read right after the looper idles, so the receiver clears it during
        // delivery.
        assertFalse(DownloadNotifier.sPaused.get());
        TestHost.await("the transfer", () -> d.finished);
        assertFalse(d.failed);
        // Comparing every byte shows the resumed transfer lost nothing across the pause.
        assertArrayEquals(body, Files.readAllBytes(d.file.toPath()));
    }

    @Test
    public void dismissedStopsRepostsUntilTheNextPresentation() {
        broadcast(MGRPNotificationActionReceiver.ACTION_DISMISSED);
        assertFalse(ProgressNotificationDismissState.shouldRefresh());
        ProgressNotificationDismissState.beginPresentation();
        assertTrue(ProgressNotificationDismissState.shouldRefresh());
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setClass(app, MGRPNotificationActionReceiver.class));
        // Delivery is queued on the main looper; idling it runs onReceive before the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

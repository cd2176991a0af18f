/*
 * Runs the service path through a full cycle with a backgrounded Activity and a slow download in
 * the core from stubs/. DownloadService is promoted to the foreground with an indeterminate
 * progress notification. It leaves the foreground and removes the notification when the Activity
 * starts again, but keeps running. Once the download ends it stops itself, which frees the
 * scheduler for a new start.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.norvaren.downloader.stub.MgrpCore;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/** The service path: DownloadService keeps the app's running downloads going. */
@RunWith(RobolectricTestRunner.class)
public class ServicePathTest {
    private Application app;
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        TestHost.workManager(app);
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void promotedInBackgroundDemotedInForegroundStoppedWhenDownloadsEnd() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        // The service starts before the Activity's lifecycle moves, so the later stop and start
        // reach it.
        MGRPServiceImpl.unityInitInstance(activity.get(), "{}");
        activity.start().resume().pause().stop();
        // 400,000 bytes at 80 ms per 8 KB chunk take 49 chunks, about 3.9 s. The download is
        // therefore still running when the Activity comes back.
        server.serve("/pack.bin", LocalHttpServer.bytes(400_000)).chunkDelayMs = 80;
        MgrpCore.Download d = MgrpCore.startDownload(server.url("/pack.bin"), new File(app.getFilesDir(), "pack.bin"));

        // A false last argument takes the service path; the recorded intent is handed to a real
        // service instance below.
        DownloadScheduler.enqueueBackgroundDownload(null, false, false);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadService> service =
            Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        assertEquals(DownloadNotifier.NOTIFICATION_ID, shadow.getLastForegroundNotificationId());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(DownloadNotifier.NOTIFICATION_ID));
        ProgressBar bar = shadow.getLastForegroundNotification().contentView.apply(app, new FrameLayout(app))
            .findViewById(R.id.mgrp_download_progress);
        // No size is known yet at promotion, so the bar is indeterminate.
        assertTrue(bar.isIndeterminate());

        // The Activity starting again puts the app back in the foreground.
        activity.start();
        assertTrue(shadow.isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(DownloadNotifier.NOTIFICATION_ID));
        // Leaving the foreground must not end the service while a download still runs.
        assertFalse(shadow.isStoppedBySelf());

        // The service stops itself only after the core reports the download done, which the next
        // two asserts confirm.
        TestHost.await("the service to stop itself", shadow::isStoppedBySelf);
        assertTrue(d.finished);
        assertFalse(d.failed);
        // A new service start proves that the service's finish cleared the scheduler's one-host
        // guard.
        DownloadScheduler.enqueueBackgroundDownload(null, false, false);
        assertNotNull("guard cleared", shadowOf(app).getNextStartedService());
    }
}

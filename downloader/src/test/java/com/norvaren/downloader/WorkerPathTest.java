/*
 * Takes the background path from end to end: unfinished downloads under DownloadCache_MGRP are
 * scheduled as unique work, and DownloadWorker resumes them through the stub core. WorkManager
 * runs on its own executors. TestHost.runWork marks the work's constraints as met and waits for a
 * finished state. The tests then check the work's result, the file's bytes, the Range requests
 * that were sent, and the notifications that were posted.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The balanced path: DownloadWorker resumes the unfinished downloads through the core. */
@RunWith(RobolectricTestRunner.class)
public class WorkerPathTest {
    /**
     * 200,000 bytes, of which the unfinished file holds only the first part.
     */
    private static final byte[] BODY = LocalHttpServer.bytes(200_000);
    private Application app;
    private LocalHttpServer server;
    private File root;

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        TestHost.workManager(app);
        server = new LocalHttpServer();
        // The cache root under the files directory, where both tests leave their unfinished
        // downloads.
        root = new File(app.getFilesDir(), "DownloadCache_MGRP");
        root.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void workerResumesTheUnfinishedDownloadAndPostsTheCompletion() throws Exception {
        server.serve("/pack.bin", BODY);
        // Writes the first 1000 bytes and a record holding the URL, which is how the core leaves
        // an unfinished download.
        File file = unfinished("pack.bin", "/pack.bin", 1000);

        // With these arguments the work waits for an unmetered network and a battery that is not
        // low. Even with a null path, the worker still finds the download under the root.
        DownloadScheduler.enqueueBackgroundDownload(null, true, true);
        WorkInfo queued = TestHost.uniqueWork(app);
        assertEquals(WorkInfo.State.ENQUEUED, queued.getState());
        assertEquals(NetworkType.UNMETERED, queued.getConstraints().getRequiredNetworkType());
        assertTrue(queued.getConstraints().requiresBatteryNotLow());
        TestHost.runWork(app);

        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.uniqueWork(app).getState());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The resume asks for the rest of the file only, starting at byte 1000.
        assertEquals(Collections.singletonList("bytes=1000-"), server.rangeHeaders);
        // The worker runs in the foreground, so the started service carries its notification under
        // KEY_NOTIFICATION.
        Intent foreground = shadowOf(app).getNextStartedService();
        assertNotNull("foreground notification", foreground.getParcelableExtra("KEY_NOTIFICATION", Notification.class));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(DownloadNotifier.COMPLETED_NOTIFICATION_ID));
    }

    @Test
    public void nothingToResumeSucceedsAndAFailedDownloadFails() throws Exception {
        // An empty root has nothing to resume, and the work still succeeds.
        DownloadScheduler.enqueueBackgroundDownload(root.getPath(), false, true);
        TestHost.runWork(app);
        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.uniqueWork(app).getState());

        // No route is served for this path, so the resumed request fails. The same unique work
        // name is then enqueued again for that run.
        unfinished("gone.bin", "/gone.bin", 10);
        DownloadScheduler.enqueueBackgroundDownload(root.getPath(), false, true);
        TestHost.runWork(app);
        // A failed download makes the work FAILED, and no completion notification is posted.
        assertEquals(WorkInfo.State.FAILED, TestHost.uniqueWork(app).getState());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(DownloadNotifier.COMPLETED_NOTIFICATION_ID));
    }

    /**
     * Writes the first length bytes of BODY as the target, with a record pointing at this server's
     * path.
     */
    private File unfinished(String name, String path, int length) throws Exception {
        File file = new File(root, name);
        TestHost.leaveUnfinished(file, server.url(path), Arrays.copyOf(BODY, length));
        return file;
    }
}

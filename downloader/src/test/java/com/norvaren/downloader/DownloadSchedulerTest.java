/*
 * Checks DownloadScheduler's host rules through the intents that Robolectric records and the
 * unique work in WorkManager. Only one host runs at a time: a worker request stops a running
 * service, and a service request is dropped while the work is queued. Each service start carries a
 * generation, and only a finish with the current generation frees the scheduler for the next host.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The scheduler's rules: one host at a time, and the generation guard. */
@RunWith(RobolectricTestRunner.class)
public class DownloadSchedulerTest {
    private Application app;
    private ShadowApplication host;

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(app);
        // The scheduler's worker path needs a WorkManager set up before any request.
        TestHost.workManager(app);
    }

    @Test
    public void aWorkerRequestStopsAnActiveService() throws Exception {
        // A false last argument starts DownloadService directly, carrying the root path as an
        // extra.
        DownloadScheduler.enqueueBackgroundDownload("/root", false, false);
        assertEquals("/root", host.getNextStartedService().getStringExtra(DownloadScheduler.KEY_ROOT_PATH));

        // The same root with a true last argument stops that service and queues unique work that
        // needs a connected network.
        DownloadScheduler.enqueueBackgroundDownload("/root", false, true);
        assertEquals(DownloadService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        WorkInfo work = TestHost.uniqueWork(app);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
    }

    @Test
    public void aServiceRequestIsIgnoredWhileTheUniqueWorkIsEnqueued() throws Exception {
        // The first call queues the worker; the second, a service request, starts nothing while
        // that work is still ENQUEUED.
        DownloadScheduler.enqueueBackgroundDownload(null, true, true);
        DownloadScheduler.enqueueBackgroundDownload(null, false, false);
        assertNull(host.getNextStartedService());
        assertEquals(WorkInfo.State.ENQUEUED, TestHost.uniqueWork(app).getState());
    }

    @Test
    public void aStaleFinishLeavesANewerHostActive() {
        DownloadScheduler.enqueueBackgroundDownload(null, false, false);
        // The generation comes from the start intent, with -1 if the extra is missing.
        int first = host.getNextStartedService().getIntExtra(DownloadScheduler.KEY_HOST_GEN, -1);
        DownloadScheduler.onServiceFinished(first);
        DownloadScheduler.enqueueBackgroundDownload(null, false, false);
        Intent second = host.getNextStartedService();
        assertNotNull(second);

        // Finishing again with the first, stale generation must not free the guard, so the next
        // request starts no service. Only the second generation's finish lets a further start
        // through.
        DownloadScheduler.onServiceFinished(first);
        DownloadScheduler.enqueueBackgroundDownload(null, false, false);
        assertNull(host.getNextStartedService());

        DownloadScheduler.onServiceFinished(second.getIntExtra(DownloadScheduler.KEY_HOST_GEN, -1));
        DownloadScheduler.enqueueBackgroundDownload(null, false, false);
        assertNotNull(host.getNextStartedService());
    }
}

/*
 * Builds the progress, initial and completed notifications and inflates their RemoteViews to check
 * each field's text and visibility. It covers the progress bar's mode and value, the action button
 * and the notification ids. The paused state comes from the static flag, which is set directly.
 * The text helper here is shared by ActionReceiverTest and UnityHostExample.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The progress and completed notifications, as the service and the worker build and post them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotifierTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void progressShowsTitleSizesStatusAndPercent() {
        // 524,288 of 2,097,152 bytes give the size text "512.0 KB/2.0 MB" and a bar at 524,288 ×
        // 100 / 2,097,152 = 25.
        View v = render(DownloadNotifier.buildProgress(app, "Season pack", 512 * 1024, 2 * 1024 * 1024));
        assertEquals("Season pack", text(v, R.id.mgrp_download_desc));
        assertEquals("512.0 KB/2.0 MB", text(v, R.id.mgrp_download_size));
        assertEquals("Downloading", text(v, R.id.mgrp_download_status));
        ProgressBar bar = v.findViewById(R.id.mgrp_download_progress);
        assertEquals(25, bar.getProgress());
        assertFalse(bar.isIndeterminate());
        assertEquals("Pause", text(v, R.id.mgrp_download_action));
        assertEquals(View.VISIBLE, v.findViewById(R.id.mgrp_download_action).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.mgrp_download_result).getVisibility());
        // Even with a null title and tiny sizes, the notification lands on the module's own
        // channel.
        assertEquals(DownloadNotifier.CHANNEL_ID, DownloadNotifier.buildProgress(app, null, 1, 2).getChannelId());
    }

    @Test
    public void unknownTotalIsIndeterminateWithNoSizeText() {
        // With no title and no total yet, the defaults show: a generic title, empty size text and
        // an indeterminate bar.
        View v = render(DownloadNotifier.buildInitial(app, null));
        assertEquals("Background download", text(v, R.id.mgrp_download_desc));
        assertEquals("", text(v, R.id.mgrp_download_size));
        assertEquals("Downloading in the background", text(v, R.id.mgrp_download_status));
        assertTrue(((ProgressBar) v.findViewById(R.id.mgrp_download_progress)).isIndeterminate());
    }

    @Test
    public void pausedShowsPausedAndResumeOnAStillBar() {
        // The static flag is set directly. With both sizes -1 the bar is still determinate, so a
        // paused notification never shows a moving bar.
        DownloadNotifier.sPaused.set(true);
        View v = render(DownloadNotifier.buildProgress(app, "Pack", -1, -1));
        assertEquals("Paused", text(v, R.id.mgrp_download_status));
        assertEquals("Resume", text(v, R.id.mgrp_download_action));
        assertFalse(((ProgressBar) v.findViewById(R.id.mgrp_download_progress)).isIndeterminate());
    }

    @Test
    public void completedReplacesTheProgressNotification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Posting a progress notification first lets the test see that postCompleted removes it
        // and uses a separate id for the result.
        nm.notify(DownloadNotifier.NOTIFICATION_ID, DownloadNotifier.buildProgress(app, "Pack", 1, 2));
        DownloadNotifier.postCompleted(app, "Pack");

        // Completion cancels the progress id and posts under COMPLETED_NOTIFICATION_ID, so the
        // result outlives the progress notification.
        assertNull(shadowOf(nm).getNotification(DownloadNotifier.NOTIFICATION_ID));
        View v = render(shadowOf(nm).getNotification(DownloadNotifier.COMPLETED_NOTIFICATION_ID));
        assertEquals("Pack", text(v, R.id.mgrp_download_desc));
        assertEquals("Download complete", text(v, R.id.mgrp_download_result));
        assertEquals(View.VISIBLE, v.findViewById(R.id.mgrp_download_result).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.mgrp_download_text).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.mgrp_download_progress).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.mgrp_download_action).getVisibility());
    }

    /**
     * Applying the RemoteViews into a throwaway FrameLayout gives real views that can be queried
     * by id.
     */
    private View render(Notification n) {
        return n.contentView.apply(app, new FrameLayout(app));
    }

    /**
     * The view at the id must be a TextView, or the cast throws ClassCastException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

/*
 * Acts as the game host end to end: it opens an Activity, starts the service with a JSON config
 * that names the notification, and writes a partial file under the cache root. It then sends the
 * app to background and asks the scheduler for the worker path, running the queued work in place.
 * Afterwards it prints the worker's state, the Range headers the server received and SHA-256
 * digests of the served and landed bytes. Last, it prints the visible text of each foreground and
 * posted notification.
 */
package com.norvaren.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.work.WorkInfo;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Unity's part, and no more: starts the game's Activity, calls unityInitInstance, leaves an
 * unfinished download under the cache root, sends the app to background and asks the scheduler to
 * keep downloading. Robolectric hosts Android, the stand-in in stubs/ plays libmgrp.so, and a server
 * on 127.0.0.1 serves the file. Not part of the test suite; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.workManager(app);
        byte[] served = LocalHttpServer.bytes(1_500_000);
        try (LocalHttpServer server = new LocalHttpServer()) {
            // At 25 ms between 8 KB chunks, the 1,200,000 bytes left after the partial file take
            // 147 chunks, so about 3.7 s of sleeps alone. The transfer therefore stays in flight
            // long enough for notifications to be posted.
            server.serve("/season1.pack", served).chunkDelayMs = 25;

            ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create().start().resume();
            MGRPServiceImpl.unityInitInstance(game.get(), "{\"notificationName\":\"Season 1 pack\"}");

            File root = new File(app.getFilesDir(), "DownloadCache_MGRP");
            root.mkdirs();
            File file = new File(root, "season1.pack");
            // Only the first 300,000 of the 1,500,000 bytes are written. The printed Range headers
            // and digests then show whether the worker resumed from that length or started over.
            TestHost.leaveUnfinished(file, server.url("/season1.pack"), Arrays.copyOf(served, 300_000));
            System.out.println("left unfinished: " + file.length() + " of " + served.length + " bytes");

            // The host goes to background before the request, as it would when the player leaves
            // the game.
            game.pause().stop();
            // A true last argument picks the WorkManager path; DownloadSchedulerTest shows that
            // false starts DownloadService instead.
            DownloadScheduler.enqueueBackgroundDownload(root.getPath(), false, true);
            TestHost.runWork(app);

            WorkInfo work = TestHost.uniqueWork(app);
            System.out.println("worker: " + work.getState() + ", Range sent: " + server.rangeHeaders);
            System.out.println("served: " + served.length + " bytes, sha256 " + sha256(served));
            byte[] landed = Files.readAllBytes(file.toPath());
            System.out.println("file:   " + landed.length + " bytes, sha256 " + sha256(landed));

            // Drains every service start the shadow recorded; only intents that carry a
            // Notification under "KEY_NOTIFICATION" are printed.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                Notification n = i.getParcelableExtra("KEY_NOTIFICATION", Notification.class);
                if (n != null) System.out.println("foreground notification: " + describe(app, n));
            }
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("posted notification: " + describe(app, n));
            }
        }
    }

    /**
     * Renders the RemoteViews into a throwaway parent and starts with the description. Size,
     * status and result text are appended only when the view and each of its ancestors is VISIBLE,
     * so hidden fields of a completed or progress layout stay out of the line.
     */
    private static String describe(Application app, Notification n) {
        View v = n.contentView.apply(app, new FrameLayout(app));
        String line = DownloadNotifierTest.text(v, R.id.mgrp_download_desc);
        int[] ids = {R.id.mgrp_download_size, R.id.mgrp_download_status, R.id.mgrp_download_result};
        for (int id : ids) {
            if (shown(v, v.findViewById(id))) line += " | " + DownloadNotifierTest.text(v, id);
        }
        return line;
    }

    /**
     * Walks from the view up to, but not including, the root. The first ancestor that is not
     * VISIBLE makes the whole view count as hidden.
     */
    private static boolean shown(View root, View view) {
        for (View at = view; at != root; at = (View) at.getParent()) {
            if (at.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private static String sha256(byte[] data) throws Exception {
        // Signum 1 reads the 32-byte digest as non-negative, and %064x pads leading zeros so every
        // digest prints as 64 hex digits.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }
}

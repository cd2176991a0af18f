/*
 * Handles the notification's action broadcasts. Pause and resume set the shared
 * DownloadNotifier.sPaused flag and then call native code for all downloads. Dismiss records the
 * user's dismissal in ProgressNotificationDismissState.
 */
package com.norvaren.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MGRPNotificationActionReceiver extends BroadcastReceiver {

    public static final String ACTION_PAUSE = "com.norvaren.downloader.ACTION_PAUSE";

    public static final String ACTION_RESUME = "com.norvaren.downloader.ACTION_RESUME";

    public static final String ACTION_DISMISSED = "com.norvaren.downloader.ACTION_DISMISSED";

    private static final String TAG = "MGRP";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action is ignored, and unknown actions fall through without effect.
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;

        // Any Throwable, including a link error from the native calls, is logged instead of
        // escaping onReceive.
        try {
            if (ACTION_PAUSE.equals(action)) {
                // The flag is set before the native call, so it changes even if that call throws.
                DownloadNotifier.sPaused.set(true);
                int n = MgrpNative.nativePauseAll();
                Log.i(TAG, "notification: pause-all (" + n + " batch)");
            } else if (ACTION_RESUME.equals(action)) {
                DownloadNotifier.sPaused.set(false);
                int n = MgrpNative.nativeResumeAll();
                Log.i(TAG, "notification: resume-all (" + n + ")");
            } else if (ACTION_DISMISSED.equals(action)) {
                ProgressNotificationDismissState.markDismissed();
                Log.i(TAG, "notification: progress dismissed by user");
            }
        } catch (Throwable t) {
            Log.w(TAG, "MGRPNotificationActionReceiver: action failed", t);
        }
    }
}

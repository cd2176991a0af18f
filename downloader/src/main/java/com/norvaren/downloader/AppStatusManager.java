package com.norvaren.downloader;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/** Tracks foreground/background state for foreground-only download policy. */
public class AppStatusManager {
    public enum AppStatus { FOREGROUND, BACKGROUND }
    private static volatile AppStatusManager instance;
    /** True once the one-shot "native bridge missing" warning has been emitted (avoid log spam). */
    private static volatile boolean sNativeBridgeUnavailableWarned = false;

    private volatile boolean initialized = false;
    private volatile AppStatus currentStatus = AppStatus.BACKGROUND;
    /**
     * Both counters are guarded by this manager's monitor. activityCount counts started activities
     * and resumedCount counts resumed ones.
     */
    private int activityCount = 0;
    private int resumedCount = 0;
    private final CopyOnWriteArrayList<AppSwitchListener> listeners = new CopyOnWriteArrayList<>();

    public interface AppSwitchListener {
        void onStatusChanged(AppStatus newStatus);
    }

    private AppStatusManager() {}

    public static AppStatusManager getInstance() {
        if (instance == null) {
            synchronized (AppStatusManager.class) {
                if (instance == null) instance = new AppStatusManager();
            }
        }
        return instance;
    }

    /** Initializes lifecycle tracking, starting in the background state. */
    public void init(Application application) {
        init(application, false);
    }

    public void init(Application application, boolean initialForeground) {
        // A null application is ignored, and callbacks are then not registered.
        if (application == null) return;

        // Capture the application context so deferred actions can resolve a
        // context without ever holding an Activity (see AppContextHolder).
        AppContextHolder.set(application);

        // Double-checked on the volatile flag, so the callbacks are registered at most once per
        // manager however often init is called. initialized is set only after registration
        // succeeds.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    application.registerActivityLifecycleCallbacks(
                        new Application.ActivityLifecycleCallbacks() {
                            @Override public void onActivityCreated(Activity a, Bundle s) {}
                            @Override
                            public void onActivityStarted(Activity a) {
                                boolean changed;
                                synchronized (AppStatusManager.this) {
                                    activityCount++;
                                    // Only the 0 to 1 transition reports FOREGROUND. Further
                                    // starts while one activity is already started change nothing.
                                    changed = (activityCount == 1);
                                }
                                // setStatus runs outside the monitor, so the native call and the
                                // listeners never run while the counters are locked.
                                if (changed) setStatus(AppStatus.FOREGROUND);
                            }
                            @Override
                            public void onActivityResumed(Activity a) {
                                boolean changed;
                                synchronized (AppStatusManager.this) {
                                    resumedCount++;
                                    changed = (resumedCount == 1);
                                }
                                if (changed) setStatus(AppStatus.FOREGROUND);
                            }
                            @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
                            @Override
                            public void onActivityPaused(Activity a) {
                                synchronized (AppStatusManager.this) {
                                    resumedCount--;
                                    // Clamped to 0, so a pause with no counted resume (e.g. an
                                    // activity resumed before registration) cannot drive the count
                                    // negative. A pause reports nothing: a paused activity is still
                                    // visible (a dialog over it, another of the app's activities
                                    // opening), so BACKGROUND is left to the stop path.
                                    if (resumedCount <= 0) {
                                        resumedCount = 0;
                                    }
                                }
                            }
                            @Override
                            public void onActivityStopped(Activity a) {
                                boolean changed;
                                synchronized (AppStatusManager.this) {
                                    activityCount--;
                                    // Same clamp as the pause path. A later start then brings the
                                    // count to 1 again and reports FOREGROUND.
                                    changed = (activityCount <= 0);
                                    if (changed) {
                                        activityCount = 0;
                                    }
                                }
                                // A stop for a rotation is followed by the new activity's start,
                                // so the app stays in the foreground.
                                if (changed && !a.isChangingConfigurations()) setStatus(AppStatus.BACKGROUND);
                            }
                            @Override public void onActivityDestroyed(Activity a) {}
                        });
                    initialized = true;
                }
            }
        }
        // Forces FOREGROUND without touching the counters, so the first stop afterwards reports
        // BACKGROUND.
        if (initialForeground) {
            setStatus(AppStatus.FOREGROUND);
        }
    }

    public AppStatus getStatus() { return currentStatus; }

    public void addListener(AppSwitchListener l) {
        // Null is ignored, and a listener already present (by equals) is not added twice.
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }
    public void removeListener(AppSwitchListener l) { listeners.remove(l); }

    private void setStatus(AppStatus status) {
        synchronized (this) {
            // Compare-and-set under the monitor, so only the caller that actually changes the
            // status notifies. A repeated status is silent.
            if (currentStatus == status) return;
            currentStatus = status;
        }
        boolean isForeground = (status == AppStatus.FOREGROUND);
        Log.i("MGRP", "AppStatusManager status=" + status);
        // Notify native code of the transition. If nativeOnForegroundChanged is not
        // registered this throws UnsatisfiedLinkError; swallow it so foreground
        // tracking never crashes the host, but warn exactly once so the missing
        // bridge stays detectable.
        try {
            nativeOnForegroundChanged(isForeground);
        } catch (UnsatisfiedLinkError e) {
            if (!sNativeBridgeUnavailableWarned) {
                sNativeBridgeUnavailableWarned = true;
                Log.w("MGRP", "AppStatusManager: native foreground bridge unavailable (nativeOnForegroundChanged "
                    + "unregistered) - foreground-only auto-pause will NOT fire in this process; verify libmgrp.so "
                    + "JNI_OnLoad/MGRP_JNI_Init ran and the .aar matches the built native");
            }
        }
        // Notify listeners
        for (AppSwitchListener l : listeners) {
            l.onStatusChanged(status);
        }
    }

    private static native void nativeOnForegroundChanged(boolean isForeground);
}

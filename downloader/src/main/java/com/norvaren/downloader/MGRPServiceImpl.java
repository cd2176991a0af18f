/*
 * Performs one-time startup for the native download service. It stores the app context, starts
 * lifecycle tracking and the network listener where it can, then adds the app's private files path
 * to the JSON config and passes the result to native init. A failure in the wiring steps is
 * logged, but native init still runs with whatever context was found.
 */
package com.norvaren.downloader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

public final class MGRPServiceImpl {

    private static final String TAG = "MGRP";

    private MGRPServiceImpl() {}
    public static void unityInitInstance(Activity activity, String configJson) {
        MgrpNative.ensureLoaded();
        Context appContext = null;
        try {
            Application application = resolveApplication(activity);
            appContext = application;
            // Without an Application, the held context is reused and AppStatusManager is never
            // initialized, so lifecycle-driven behaviour gets no status from this path.
            if (appContext == null) {
                appContext = AppContextHolder.get();
                if (appContext != null) {
                    AppContextHolder.set(appContext);
                    NetworkUtils.registerNetworkChangeListener(appContext);
                }
                Log.w(TAG, "MGRPServiceImpl: no Application for lifecycle init");
            } else {
                AppContextHolder.set(appContext);
                // The second argument is true only when an activity was supplied.
                AppStatusManager.getInstance().init(application, activity != null);
                NetworkUtils.registerNetworkChangeListener(appContext);
            }
        } catch (Throwable t) {
            Log.e(TAG, "MGRPServiceImpl.unityInitInstance lifecycle wiring failed", t);
        }
        // A null appContext leaves the config unchanged.
        String effectiveJson = injectPlatformPrivateBase(appContext, configJson);
        nativeInitService(effectiveJson);
    }

    /**
     * Returns the input unchanged when the config is null or empty, the files dir is null, or the
     * JSON fails to parse. Otherwise {"a":1} becomes {"a":1,"mgrpPrivateBasePath":"<files dir>"},
     * and put overwrites any existing key.
     */
    private static String injectPlatformPrivateBase(Context appContext, String configJson) {
        if (appContext == null || configJson == null || configJson.isEmpty()) {
            return configJson;
        }
        try {
            File filesDir = appContext.getFilesDir();
            if (filesDir == null) return configJson;
            JSONObject obj = new JSONObject(configJson);
            obj.put("mgrpPrivateBasePath", filesDir.getAbsolutePath());
            return obj.toString();
        } catch (Throwable t) {
            Log.e(TAG, "MGRPServiceImpl: private-path injection failed", t);
            return configJson;
        }
    }

    /**
     * Prefers the activity's Application. Otherwise it uses the held context, but only if that
     * context is itself an Application.
     */
    private static Application resolveApplication(Activity activity) {
        if (activity != null) {
            return activity.getApplication();
        }
        Context ctx = AppContextHolder.get();
        return ctx instanceof Application ? (Application) ctx : null;
    }

    private static native void nativeInitService(String configJson);
}

/*
 * Covers the init call that Unity makes and the app's moves between foreground and background that
 * follow it. Init passes the JSON config to the core with the private base path rewritten, reports
 * the current network type, and starts tracking the app's status. The tests then move activities
 * through their lifecycles and check both AppStatusManager's status and the flag that the core was
 * last told. Listeners hear only real changes of status: a dialog, a rotation or a handoff between
 * activities of the app must not count as leaving the foreground.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.net.NetworkCapabilities;

import com.norvaren.downloader.AppStatusManager.AppStatus;
import com.norvaren.downloader.stub.MgrpCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Unity's init call, then the app going to background and back. */
@RunWith(RobolectricTestRunner.class)
public class UnityInitTest {
    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
    }

    @Test
    public void initHandsTheCoreItsConfigAndTracksTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi is set up before init, so the network type that init reports can be checked
        // against it.
        TestHost.network(app, NetworkCapabilities.TRANSPORT_WIFI);
        List<AppStatus> heard = new ArrayList<>();
        // The listener is added before init, so it also hears the first FOREGROUND that init
        // reports.
        AppStatusManager.getInstance().addListener(heard::add);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();

        MGRPServiceImpl.unityInitInstance(activity.get(), "{\"notificationName\":\"Game\",\"mgrpPrivateBasePath\":\"/x\"}");

        JSONObject config = new JSONObject(MgrpCore.configJson);
        // The "/x" in the config is replaced by the app's files directory before the config
        // reaches the core.
        assertEquals(app.getFilesDir().getAbsolutePath(), config.getString("mgrpPrivateBasePath"));
        assertEquals("Game", config.getString("notificationName"));
        assertEquals(NetworkUtils.NETWORK_TYPE_WIFI, MgrpCore.networkType);
        assertEquals(AppStatus.FOREGROUND, AppStatusManager.getInstance().getStatus());
        assertEquals(Boolean.TRUE, MgrpCore.foreground);

        activity.start().resume().pause().stop();
        assertEquals(AppStatus.BACKGROUND, AppStatusManager.getInstance().getStatus());
        assertEquals(Boolean.FALSE, MgrpCore.foreground);

        // Starting the activity is enough to return to the foreground; it does not need to be
        // resumed.
        activity.start();
        assertEquals(AppStatus.FOREGROUND, AppStatusManager.getInstance().getStatus());
        assertEquals(Boolean.TRUE, MgrpCore.foreground);
        assertEquals(Arrays.asList(AppStatus.FOREGROUND, AppStatus.BACKGROUND, AppStatus.FOREGROUND), heard);
    }

    @Test
    public void theAppStaysInForegroundWhileOneOfItsActivitiesIsVisible() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create().start().resume();
        MGRPServiceImpl.unityInitInstance(game.get(), "{}");
        List<AppStatus> heard = new ArrayList<>();
        // The listener is added after init, so the first FOREGROUND is not heard and the list
        // starts empty.
        AppStatusManager.getInstance().addListener(heard::add);

        game.pause().resume(); // a system dialog over the game
        game.recreate(); // a rotation
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class);
        // The game pauses and the other activity starts before the game stops, so at least one
        // activity is visible at every moment.
        game.pause();
        other.create().start().resume();
        game.stop(); // another of the app's activities in front
        assertEquals(AppStatus.FOREGROUND, AppStatusManager.getInstance().getStatus());
        assertEquals(Boolean.TRUE, MgrpCore.foreground);

        other.pause().stop();
        // Only the last stop, with no activity left visible, counts as going to the background,
        // and it is heard once.
        assertEquals(Arrays.asList(AppStatus.BACKGROUND), heard);
        assertEquals(Boolean.FALSE, MgrpCore.foreground);
    }

    @Test
    public void aConfigThatIsNotJsonReachesTheCoreUnchanged() {
        // The activity is built but never created. The text is no JSON, yet it reaches the core as
        // given.
        MGRPServiceImpl.unityInitInstance(Robolectric.buildActivity(Activity.class).get(), "not json");
        assertEquals("not json", MgrpCore.configJson);
    }
}

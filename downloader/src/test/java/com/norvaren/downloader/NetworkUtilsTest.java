/*
 * Sets the active network through TestHost and checks what NetworkUtils reports from it. Wi-Fi
 * maps to WIFI, cellular to MOBILE, Ethernet to OTHER, no network to NONE, and a null context to
 * UNKNOWN. It also checks that the change listener passes the network type and the received-byte
 * count to the core in stubs/.
 */
package com.norvaren.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.NetworkCapabilities;

import com.norvaren.downloader.stub.MgrpCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Network type and availability from the system's connectivity. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void typeAndAvailabilityFollowTheActiveNetwork() {
        TestHost.network(app, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(NetworkUtils.NETWORK_TYPE_WIFI, NetworkUtils.getNetworkType(app));
        assertTrue(NetworkUtils.isNetworkAvailable(app));

        TestHost.network(app, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals(NetworkUtils.NETWORK_TYPE_MOBILE, NetworkUtils.getNetworkType(app));

        TestHost.network(app, NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals(NetworkUtils.NETWORK_TYPE_OTHER, NetworkUtils.getNetworkType(app));

        // A transport of -1 leaves no active network: the type becomes NONE and availability
        // false.
        TestHost.network(app, -1);
        assertEquals(NetworkUtils.NETWORK_TYPE_NONE, NetworkUtils.getNetworkType(app));
        assertFalse(NetworkUtils.isNetworkAvailable(app));

        // A null context gives UNKNOWN rather than an exception.
        assertEquals(NetworkUtils.NETWORK_TYPE_UNKNOWN, NetworkUtils.getNetworkType(null));
        assertTrue(NetworkUtils.getTotalRxBytes() >= 0);
    }

    @Test
    public void theChangeListenerTellsTheCore() throws Exception {
        TestHost.network(app, NetworkCapabilities.TRANSPORT_WIFI);
        // Registration reports the current type at once, as the next line asserts with no wait. A
        // later change arrives asynchronously, so it is awaited.
        NetworkUtils.registerNetworkChangeListener(app);
        assertEquals(NetworkUtils.NETWORK_TYPE_WIFI, MgrpCore.networkType);

        TestHost.network(app, NetworkCapabilities.TRANSPORT_CELLULAR);
        TestHost.await("the core to hear cellular", () -> MgrpCore.networkType == NetworkUtils.NETWORK_TYPE_MOBILE);
        TestHost.await("rx bytes", () -> MgrpCore.totalRxBytes >= 0);
    }
}

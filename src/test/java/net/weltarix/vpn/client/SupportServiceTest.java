/*
 * Runs SupportService against the server that TunnelHost.startServer brings up before each test
 * and tearDown stops afterwards. The test controls that server's config answer through
 * server.settings and its approved traffic sources through server.approvedSources. updateConfig is
 * expected to return 3 when an answer is stored, 5 on refusal, 0 with no active network and 2 when
 * the server cannot be reached. Each support() call builds a new SupportService and
 * ConnectionManager, so every check reads the settings as they stand at that point.
 */
package net.weltarix.vpn.client;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.weltarix.vpn.TunnelHost;
import net.weltarix.vpn.server.VpnServerStandIn;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.ui.BaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How SupportService handles the config server: every setting of an answer is stored, an upgrade
 * or a message is broadcast, a refusal, no network and unreachable servers are told apart, and
 * traffic sources are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportServiceTest {

    /**
     * The keys a config answer carries. Each gets the distinct value index + 3, so a key that was
     * skipped or stored under another name fails its own assertion.
     */
    static final String[] SETTINGS = {"clientMaxInactivity", "clientKarInactivity", "clientNoSendTimeThreshold",
            "clientScreenOffTimeThreshold", "SponsorsListEnabled", "BackKeyAdsEnabled", "ShowBackKeyAdsFrequency",
            "BackKeyAdsRepeatFrequency", "ShareRepeatFrequency", "DonateRepeatFrequency", "reconnectWhenScreenIsOff",
            "performSpeedTest", "maxDownloadPerSession", "NotApprovedSourceThreshold", "TcpAllowed", "BitTorrentAllowed",
            "PostConnectAdsAllowed", "FaceBookAllowed", "AvocarrotAllowed", "StartAppAllowed", "AdMobAllowed",
            "MobFoxAllowed", "InmobiAllowed", "ForceOnExitAds", "HeyZapAllowed", "MoPubAllowedPre", "MoPubAllowedPost",
            "NetworkPathFinderServer", "AdMobNativeAllowed", "AdColonyVideoAllowed", "ShowShareFrequency",
            "ShowRateFrequency", "ShowDonateFrequency"};

    private Application context;
    private SettingManager settings;
    private VpnServerStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        settings = new SettingManager(context);
        // The tests below read getServers("ALL") without storing a list themselves, so a server
        // list is already available once setUp returns.
        server = TunnelHost.startServer(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A new service and manager on every call, so results written by an earlier call, such as an
     * error stamp, are picked up from the settings.
     */
    private SupportService support() {
        return new SupportService(context, settings, new ConnectionManager(settings));
    }

    @Test
    public void configAnswerIsStoredAndItsUpgradeAndMessageBroadcast() throws Exception {
        for (int i = 0; i < SETTINGS.length; i++)
            server.settings.put(SETTINGS[i], String.valueOf(i + 3));
        // Besides the plain settings, the answer asks for an upgrade, carries a message for the
        // user and hands out a new configPassword.
        server.settings.put("requestUpgrade", true).put("clientUpgradeLink", "http://www.tunnel-app.example/app.apk")
                .put("messageForUser", "Servers move tonight.").put("configPassword", "next");
        // Set to "0" before the answer arrives, so the loop below expects "0" for this key instead
        // of the value the server sent.
        settings.putString("ShowRateFrequency", "0");
        List<Intent> broadcasts = new ArrayList<>();
        // The receiver listens for BaseActivity.broadcastAction on the application context.
        // Delivery goes through the main looper, which is why the looper is idled before the list
        // is counted.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(BaseActivity.broadcastAction));

        assertEquals(3, support().updateConfig("ALL"));
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < SETTINGS.length; i++) {
            // A prompt the user turned off with Never stays off.
            String expected = SETTINGS[i].equals("ShowRateFrequency") ? "0" : String.valueOf(i + 3);
            assertEquals(SETTINGS[i], expected, settings.getString(SETTINGS[i], ""));
        }
        // vpnPassword is not put into server.settings by the test, yet the stored value must match
        // the server's own vpnPassword.
        assertEquals(server.vpnPassword, settings.getString("vpnPassword", ""));
        assertEquals("next", settings.getString("configPassword", ""));
        // Two broadcasts in this order: the upgrade first, with its link in the clientUpgradeLink
        // extra, then the message in messageContent.
        assertEquals(2, broadcasts.size());
        assertEquals(BaseActivity.upgradeType, broadcasts.get(0).getStringExtra("Type"));
        assertEquals("http://www.tunnel-app.example/app.apk", broadcasts.get(0).getStringExtra("clientUpgradeLink"));
        assertEquals("Servers move tonight.", broadcasts.get(1).getStringExtra("messageContent"));
    }

    @Test
    public void refusalNoNetworkAndUnreachableServersAreToldApart() throws Exception {
        server.settings.put("allowedToConnect", false);
        assertEquals(5, support().updateConfig("ALL"));

        // With no active network, updateConfig returns 0. A connected Wi-Fi network is then
        // restored so that the next call gets as far as trying the stopped server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, support().updateConfig("ALL"));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));

        // With the server stopped, both updateConfig and sendPingToServer return 2, and the failed
        // config attempt leaves an error stamp on the first stored server.
        server.stop();
        assertEquals(2, support().updateConfig("ALL"));
        assertTrue(new ConnectionManager(settings).getServers("ALL").get(0).lastError > 0);
        assertEquals(2, support().sendPingToServer(new ConnectionManager(settings).getServers("ALL").get(0)));
    }

    @Test
    public void trafficSourcesAreCheckedAgainstTheApprovedList() throws Exception {
        server.approvedSources.add("com.example.browser");
        SupportService support = support();
        // The approved list holds the lowercase name, so the mixed-case name still matching shows
        // the comparison ignores case. An address missing from the list is NotApproved.
        assertEquals("Approved", support.getTrafficSourceApprovalState("com.example.Browser"));
        assertEquals("NotApproved", support.getTrafficSourceApprovalState("10.8.0.2"));
        // With the server running, a ping returns 3.
        assertEquals(3, support.sendPingToServer(new ConnectionManager(settings).getServers("ALL").get(0)));
    }

    @Test
    public void deviceInfoIsBuiltWithoutSettings() throws Exception {
        // DeviceInfo is given null settings and still reports the device model from Build.MODEL.
        assertEquals(android.os.Build.MODEL, new DeviceInfo(context, null).toJSONObject().getString("DeviceModel"));
    }
}

/*
 * Robolectric tests that set preferences through SettingManager, launch MainActivity with
 * launchNumber, and then check what the sponsors area placed in native_ad_holder and which
 * donation counters the activity wrote back to the same settings. launchNumber builds and sets up
 * the activity, then idles the main looper, so ad loads that answer on that looper have run before
 * any assertion. Tests that need a live tunnel call startService before launching; the back-key
 * tests also connect and wait with await until the service reports state 1. tearDown detaches the
 * last launched activity from the service before destroying the service, then stops the server.
 */
package net.weltarix.vpn.ui;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import net.weltarix.vpn.R;
import net.weltarix.vpn.TunnelHost;
import net.weltarix.vpn.server.VpnServerStandIn;
import net.weltarix.vpn.service.NodeVpnService;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;

import static net.weltarix.vpn.TunnelHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sponsors area: from the fourth start on, each allowed network's handler offers its ad and
 * the fragment keeps the one its priority rule prefers; ad clicks record a donation; and the back
 * key, while connected, offers an interstitial or a video that ends the activity once closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunnelHost.ShadowVpnBuilder.class, TunnelHost.ShadowTunnelService.class})
public class SponsorsTest {

    private Application context;
    private SettingManager settings;
    // Both stay null unless a test calls startService, which is why tearDown checks each one
    // before using it.
    private VpnServerStandIn server;
    private NodeVpnService service;
    // Set by launchNumber, not by the tests' local variables of the same name, so tearDown can
    // remove the last launched activity from the service.
    private MainActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        settings = new SettingManager(context);
        settings.putString("ShowMMBatterySaving", "false");
    }

    @After
    public void tearDown() {
        // The stopping tunnel tells its listeners from threads of its own: the activity stops
        // listening first, so that none of them reaches the next test.
        if (service != null) {
            service.removeListener(activity);
            service.onDestroy();
        }
        if (server != null)
            server.stop();
    }

    private MainActivity launchNumber(int count) {
        // The counter is stored as a string one below count: launchNumber(4) writes "3", and
        // launchNumber(10) writes "9".
        settings.putString("AppTotalUsageCounter", String.valueOf(count - 1));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        // Runs what setup posted to the main looper, so ads that answer there are placed before
        // the caller asserts on the holder.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View placedAd(MainActivity activity) {
        ScrollView holder = activity.findViewById(R.id.native_ad_holder);
        // Exactly one child is required, so a fail here means either no ad was placed or a
        // replaced ad was left in the holder.
        assertEquals(1, holder.getChildCount());
        return holder.getChildAt(0);
    }

    @Test
    public void noAdsBeforeTheFourthStart() {
        // Count 3 stores 2, so the holder must stay empty and the label must show the connect hint
        // instead of an ad.
        MainActivity activity = launchNumber(3);
        assertEquals(0, ((ScrollView) activity.findViewById(R.id.native_ad_holder)).getChildCount());
        assertEquals("Tap Connect to start a secure connection.", ((TextView) activity.findViewById(R.id.lbl_view_no_ad)).getText().toString());
    }

    @Test
    public void facebookOutranksTheOthersAndItsClickRecordsADonation() {
        MainActivity activity = launchNumber(4);
        View ad = placedAd(activity);
        // adChoicesViewHolder marks the Facebook layout, and the headline is the title that the
        // native ad class returns.
        assertNotNull(ad.findViewById(R.id.adChoicesViewHolder));
        assertEquals("Sample sponsor", ((TextView) ad.findViewById(R.id.headlineView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_view_options).getVisibility());

        // The click on the placed view must reach the network's click callback, which records
        // exactly one donation and a LastDonationTime above zero.
        ad.performClick();
        assertEquals(1, settings.getInt("AppTotalDonationCounter", 0));
        assertTrue(settings.getLong("LastDonationTime", 0) > 0);
    }

    @Test
    public void aHigherPriorityAdReplacesALowerOneWithinTheDelay() {
        settings.putString("FaceBookAllowed", "false");
        settings.putString("AdMobNativeAllowed", "true");
        MainActivity activity = launchNumber(4);
        // AdMob (6) came first, MoPub (2) replaced it, the native express ad (5) was refused.
        assertNotNull(placedAd(activity).findViewById(R.id.native_ad_privacy_information_icon_image));
    }

    @Test
    public void aRefreshedBannerMovesToItsNewPlace() {
        // With these three networks off, the ad placed at the sixth start has a bannerContainer
        // whose first child is the AdView.
        for (String network : new String[]{"FaceBookAllowed", "MoPubAllowedPre", "MoPubAllowedPost"})
            settings.putString(network, "false");
        MainActivity activity = launchNumber(6);
        com.google.android.gms.ads.AdView banner = (com.google.android.gms.ads.AdView)
                ((ViewGroup) placedAd(activity).findViewById(R.id.bannerContainer)).getChildAt(0);
        ((GenericSponsorsFragment) org.robolectric.util.ReflectionHelpers.getField(activity, "sponsorsFragment")).refreshAds();
        // A manual loadAd posts another onAdLoaded for the same banner after refreshAds has run;
        // after idling, that banner must sit in the bannerContainer of whichever ad is placed now,
        // not in the old one.
        banner.loadAd(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(banner, ((ViewGroup) placedAd(activity).findViewById(R.id.bannerContainer)).getChildAt(0));
    }

    @Test
    public void aRecycledShortcutShowsItsOwnApp() {
        android.content.pm.PackageInfo chrome = new android.content.pm.PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.applicationInfo = new android.content.pm.ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        // Installing the package makes position 0 of the adapter this browser's shortcut.
        shadowOf(context.getPackageManager()).installPackage(chrome);
        AppListAdapter adapter = new AppListAdapter(context, null);
        // The browser's view is passed back as convertView for position 1, so reuse must replace
        // its label with that row's own text, My Apps.
        View chromeButton = adapter.getView(0, null, null);
        assertEquals("My Apps", ((TextView) adapter.getView(1, chromeButton, null)).getText().toString());
    }

    private void startService() throws Exception {
        server = TunnelHost.startServer(context);
        service = TunnelHost.startService(context);
    }

    @Test
    public void connectingBringsStartAppsPostConnectAd() throws Exception {
        for (String network : new String[]{"FaceBookAllowed", "MoPubAllowedPre", "MoPubAllowedPost"})
            settings.putString(network, "false");
        settings.putString("StartAppAllowed", "true");
        startService();
        MainActivity activity = launchNumber(6);
        // Before connecting, the placed ad is the banner layout.
        assertNotNull(placedAd(activity).findViewById(R.id.bannerContainer));

        // Connected, the shortcuts show as a row under the ad, and the refresh replaces the ad.
        activity.findViewById(R.id.btn_connect_disconnect).performClick();
        // await polls until the placed ad has a ratingBar, which marks that the post-connect ad
        // has replaced the banner.
        await(() -> placedAd(activity).findViewById(R.id.ratingBar) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_list_horizontal_holder).getVisibility());
        View ad = placedAd(activity);
        assertEquals("Install", ((TextView) ad.findViewById(R.id.callToAction)).getText().toString());
        // The tap goes to the icon rather than the ad's root view, and it must still count as one
        // donation.
        ad.findViewById(R.id.iconView).performClick();
        assertEquals(1, settings.getInt("AppTotalDonationCounter", 0));
    }

    @Test
    public void backKeyWhileConnectedShowsAnInterstitialThatEndsTheActivity() throws Exception {
        startService();
        service.connect("ALL");
        // The tunnel is connected before the launch, so the activity starts already showing
        // Disconnect.
        await(() -> service.getState() == 1);

        MainActivity activity = launchNumber(10);
        assertEquals("Disconnect", ((TextView) activity.findViewById(R.id.lbl_btn_connect_disconnect)).getText().toString());

        // A true return means the back key was consumed to show the dialog rather than finishing
        // the activity at once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Before you go", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the interstitial's posted callbacks; the activity must then be finishing and
        // the donation counter must have reached 1.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(1, settings.getInt("AppTotalDonationCounter", 0));
    }

    @Test
    public void backKeyVideoChoicePlaysTheVideoThatEndsTheActivity() throws Exception {
        // With AdColony video allowed, the back-key dialog offers a video instead of showing the
        // interstitial title.
        settings.putString("AdColonyVideoAllowed", "true");
        startService();
        service.connect("ALL");
        await(() -> service.getState() == 1);

        MainActivity activity = launchNumber(10);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Support us by watching a short video?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cleared just before the click, so the check below sees only what the video playback
        // logged.
        VpnUtility.clearDiagnostics();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The video's end callback finishes the activity.
        assertTrue(VpnUtility.getDiagnostics().contains("onAdColonyAdAttemptFinished"));
        assertTrue(activity.isFinishing());
    }
}

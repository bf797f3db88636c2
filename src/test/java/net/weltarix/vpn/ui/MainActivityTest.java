package net.weltarix.vpn.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen without a connection: start and its prompts, the location picker, the
 * drawer and options menu, notification intents, config broadcasts, the back key and a suspended
 * account.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application context;
    private SettingManager settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        settings = new SettingManager(context);
    }

    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A later start: the battery notice was shown, the launch counter stands at count - 1. */
    private MainActivity launchNumber(int count) {
        settings.putString("ShowMMBatterySaving", "false");
        settings.putString("AppTotalUsageCounter", String.valueOf(count - 1));
        return launch(new Intent(context, MainActivity.class));
    }

    private static Fragment fragment(MainActivity activity, String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Intent nextStarted() {
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsSplashBatteryNoticeAndWelcome() {
        MainActivity activity = launch(new Intent(context, MainActivity.class));

        assertEquals(1, settings.getInt("AppTotalUsageCounter", 0));
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.lbl_btn_connect_disconnect)).getText().toString());
        assertNotNull(fragment(activity, "mSponsorsListFragment"));
        assertNotNull(fragment(activity, "mSplashFragment"));
        assertNotNull(fragment(activity, "mMMBatterySavingFragment"));
        assertNotNull(fragment(activity, "mWelcomeFragment"));
        assertFalse(activity.getActionBar().isShowing());

        // The splash leaves after six seconds and brings the action bar back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(fragment(activity, "mSplashFragment"));
        assertTrue(activity.getActionBar().isShowing());

        // Continue closes the welcome and the battery notice.
        for (String notice : new String[]{"mWelcomeFragment", "mMMBatterySavingFragment"}) {
            fragment(activity, notice).getView().findViewById(R.id.btn_continue).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(fragment(activity, notice));
        }

        // The battery notice comes once; a second start shows no welcome either.
        MainActivity second = launch(new Intent(context, MainActivity.class));
        assertEquals(2, second.launchCount);
        assertNull(fragment(second, "mMMBatterySavingFragment"));
        assertNull(fragment(second, "mWelcomeFragment"));
    }

    @Test
    public void batteryNoticeIsLeftOutWhenOptimisationDoesNotApply() {
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        MainActivity activity = launch(new Intent(context, MainActivity.class));
        assertNull(fragment(activity, "mMMBatterySavingFragment"));
        assertNotNull(fragment(activity, "mWelcomeFragment"));
    }

    @Test
    public void promptsComeByTheirFrequencies() {
        assertNotNull(fragment(launchNumber(11), "mShareFragment"));
        assertNotNull(fragment(launchNumber(8), "mRateFragment"));
        assertNotNull(fragment(launchNumber(14), "mDonateFragment"));

        MainActivity plain = launchNumber(9);
        assertNull(fragment(plain, "mShareFragment"));
        assertNull(fragment(plain, "mRateFragment"));
        assertNull(fragment(plain, "mDonateFragment"));

        // A rated app and a recent share are not asked again.
        settings.putString("AlreadyRated", "true");
        assertNull(fragment(launchNumber(16), "mRateFragment"));
        settings.putString("LastSharedTime", String.valueOf(System.currentTimeMillis()));
        assertNull(fragment(launchNumber(22), "mShareFragment"));
    }

    @Test
    public void promptButtonsAndWhatNeverStores() {
        MainActivity activity = launchNumber(11);
        fragment(activity, "mShareFragment").getView().findViewById(R.id.btn_Never).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(activity, "mShareFragment"));
        assertEquals(0, settings.getInt("ShowShareFrequency", -1));
        assertNull(fragment(launchNumber(22), "mShareFragment"));

        activity = launchNumber(8);
        fragment(activity, "mRateFragment").getView().findViewById(R.id.btn_Yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(activity, "mRateFragment"));
        assertEquals("market://details?id=net.weltarix.vpn", nextStarted().getDataString());
        assertTrue(settings.getBoolean("AlreadyRated", false));

        activity = launchNumber(14);
        fragment(activity, "mDonateFragment").getView().findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(activity, "mDonateFragment"));

        // The in-app prompt's Yes leads to the store page too.
        activity = launch(new Intent(context, MainActivity.class).putExtra("NOTIFICATION", "ShowInAppPurchases"));
        fragment(activity, "mInAppPurchasesFragment").getView().findViewById(R.id.btn_Yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(activity, "mInAppPurchasesFragment"));
        assertEquals("market://details?id=net.weltarix.vpn", nextStarted().getDataString());
    }

    @Test
    public void locationPickerRanksLocationsAndSetsTheTarget() throws Exception {
        JSONArray servers = new JSONArray();
        for (String location : new String[]{"US", "DE", "DE", "NA"})
            servers.put(new JSONObject().put("address", "10.0.0." + servers.length()).put("location", location));
        settings.putString("ServerList", servers.toString());
        MainActivity activity = launchNumber(2);

        View selector = activity.findViewById(R.id.btn_location_selector);
        selector.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a location", dialogTitle());
        ListView free = dialog.findViewById(R.id.listView1);
        assertEquals(3, free.getAdapter().getCount());
        assertEquals("ALL", free.getAdapter().getItem(0));
        assertEquals("DE", free.getAdapter().getItem(1));
        assertEquals("US", free.getAdapter().getItem(2));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tabTitleHolder).getVisibility());

        free.performItemClick(free.getAdapter().getView(1, null, free), 1, 0);
        assertEquals("DE", selector.getTag());
        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.de_round, shadowOf(activity.findViewById(R.id.img_target_location).getBackground()).getCreatedFromResId());

        // A pro location opens the in-app prompt instead.
        selector.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.tabView2).performClick();
        ListView pro = dialog.findViewById(R.id.listView2);
        assertEquals(View.VISIBLE, pro.getVisibility());
        assertEquals("US_PRO", pro.getAdapter().getItem(0));
        pro.performItemClick(pro.getAdapter().getView(0, null, pro), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment(activity, "mInAppPurchasesFragment"));
        assertEquals("DE", selector.getTag());
    }

    private void clickDrawerItem(MainActivity activity, String key) {
        ListView navList = activity.findViewById(R.id.navList);
        for (int i = 0; i < navList.getAdapter().getCount(); i++) {
            if (navList.getAdapter().getItem(i).equals(key)) {
                navList.performItemClick(navList.getAdapter().getView(i, null, navList), i, i);
                return;
            }
        }
        throw new AssertionError("no drawer item " + key);
    }

    /** Robolectric draws no frames, so the drawer slides on only when the test moves it, as each frame would. */
    private static void slide(DrawerLayout drawer) {
        for (int frame = 0; frame < 10; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerOpensClosesAndRunsItsItems() throws Exception {
        MainActivity activity = launchNumber(2);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ListView navList = activity.findViewById(R.id.navList);
        assertEquals(8, navList.getAdapter().getCount());
        assertEquals("Go Pro", ((TextView) navList.getAdapter().getView(2, null, navList).findViewById(R.id.txtItemName)).getText().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Options", activity.getActionBar().getTitle().toString());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Weltarix VPN", activity.getActionBar().getTitle().toString());

        clickDrawerItem(activity, "SHARE");
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=net.weltarix.vpn"));

        clickDrawerItem(activity, "RATE");
        assertEquals("market://details?id=net.weltarix.vpn", nextStarted().getDataString());

        for (String[] page : new String[][]{{"FAQ", "faq"}, {"TERMS", "terms"}, {"PRIVACY", "privacy"}}) {
            clickDrawerItem(activity, page[0]);
            assertEquals("http://www.tunnel-app.example/" + page[1] + ".htm", nextStarted().getDataString());
        }

        clickDrawerItem(activity, "SUPPORT");
        Intent support = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@tunnel-app.example", support.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(support.getStringExtra(Intent.EXTRA_TEXT).contains("Do not edit or delete"));

        // The problem mail carries the diagnostics, encrypted, through the file provider.
        VpnUtility.logInfo("MainActivityTest", "a line for the diagnostics");
        clickDrawerItem(activity, "PROBLEM");
        Intent problem = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@tunnel-app.example", problem.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attachment = problem.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("net.weltarix.vpn.fileprovider", attachment.getAuthority());
        String text;
        try (InputStream in = context.getContentResolver().openInputStream(attachment)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertFalse(text.contains("a line for the diagnostics"));
        assertTrue(VpnUtility.decryptString("EXTRA_TEXT", text).contains("a line for the diagnostics"));

        clickDrawerItem(activity, "PRO");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment(activity, "mInAppPurchasesFragment"));
        // Back pops the prompt.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(activity, "mInAppPurchasesFragment"));
    }

    @Test
    public void optionsMenuRunsItsItems() {
        MainActivity activity = launchNumber(2);
        shadowOf(activity).clickMenuItem(R.id.action_share_icon);
        assertEquals(Intent.ACTION_SEND, nextStarted().getAction());
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("market://details?id=net.weltarix.vpn", nextStarted().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        assertNotNull(((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(activity).clickMenuItem(R.id.action_support);
        assertEquals("support@tunnel-app.example", ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void notificationIntentsOpenTheirDialogsOrPrompt() {
        settings.putString("ShowMMBatterySaving", "false");
        Intent notApproved = new Intent(context, MainActivity.class).putExtra("NOTIFICATION", "NotApprovedSource")
                .putExtra("NOTAPPROVEDSOURCE", "net.weltarix.vpn");
        launch(notApproved);
        assertEquals("Not allowed", dialogTitle());
        assertEquals("The connection was closed. Note: using 'Weltarix VPN' is not permitted.", dialogMessage());

        launch(new Intent(context, MainActivity.class).putExtra("NOTIFICATION", "NotApprovedSource").putExtra("NOTAPPROVEDSOURCE", "10.8.0.2"));
        assertEquals("The connection was closed because an app sent traffic that is not allowed.", dialogMessage());

        settings.putString("maxDownloadPerSession", "734003200");
        launch(new Intent(context, MainActivity.class).putExtra("NOTIFICATION", "MaxDownload"));
        assertEquals("Download limit reached", dialogTitle());
        assertEquals("Each session may download up to 700 MB.", dialogMessage());

        MainActivity activity = launch(new Intent(context, MainActivity.class).putExtra("NOTIFICATION", "ShowInAppPurchases"));
        assertNotNull(fragment(activity, "mInAppPurchasesFragment"));
        assertNull(fragment(activity, "mSplashFragment"));
    }

    private void sendConfigBroadcast(String type, String key, String value) {
        context.sendBroadcast(new Intent(BaseActivity.broadcastAction).setPackage(context.getPackageName())
                .putExtra("Type", type).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configBroadcastsOpenTheirDialogs() throws Exception {
        MainActivity activity = launchNumber(2);
        settings.putString("requestUpgrade", "true");

        sendConfigBroadcast(BaseActivity.upgradeType, "clientUpgradeLink", "http://www.tunnel-app.example/update.htm");
        assertEquals("Update available", dialogTitle());
        assertFalse(settings.getBoolean("requestUpgrade", true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.tunnel-app.example/update.htm", page.getDataString());

        // An .apk link is downloaded and handed to the installer.
        sendConfigBroadcast(BaseActivity.upgradeType, "clientUpgradeLink", "http://www.tunnel-app.example/app.apk");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);
        assertEquals(1, shadowDownloads.getRequestCount());
        DownloadManager.Request request = shadowDownloads.getRequest(0);
        assertEquals("http://www.tunnel-app.example/app.apk", shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());

        sendConfigBroadcast(BaseActivity.messageType, "messageContent", "Servers move tonight.");
        assertEquals("Message", dialogTitle());
        assertEquals("Servers move tonight.", dialogMessage());
    }

    @Test
    public void suspendedAccountShowsItsDialogInsteadOfConnecting() {
        settings.putString("NotApprovedSourceCounter", "10");
        MainActivity activity = launchNumber(2);
        activity.findViewById(R.id.btn_connect_disconnect).performClick();
        assertEquals("Account suspended", dialogTitle());
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.lbl_btn_connect_disconnect)).getText().toString());
        assertNull(nextStarted());
    }

    @Test
    public void backKeyAdsRules() {
        settings.putString("BackKeyAdsRepeatFrequency", "86400000");
        // Never before the eighth start, then every fifth start by default
        assertFalse(launchNumber(5).shouldShowBackKeyAds());
        assertTrue(launchNumber(10).shouldShowBackKeyAds());
        // Off by setting, or within a day of an ad being opened
        settings.putString("BackKeyAdsEnabled", "false");
        assertFalse(launchNumber(15).shouldShowBackKeyAds());
        settings.putString("BackKeyAdsEnabled", "true");
        settings.putString("LastDonationTime", String.valueOf(System.currentTimeMillis()));
        assertFalse(launchNumber(20).shouldShowBackKeyAds());
        // With no ad shown yet, any even start
        settings.putString("LastDonationTime", "0");
        for (String network : new String[]{"FaceBookAllowed", "AdMobAllowed", "MoPubAllowedPre"})
            settings.putString(network, "false");
        assertTrue(launchNumber(12).shouldShowBackKeyAds());
        assertFalse(launchNumber(13).shouldShowBackKeyAds());
    }
}

package net.weltarix.vpn.ui;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;

import net.weltarix.vpn.R;
import net.weltarix.vpn.client.DeviceInfo;
import net.weltarix.vpn.client.ServerEntry;
import net.weltarix.vpn.service.NodeVpnService;
import net.weltarix.vpn.service.PacketListener;
import net.weltarix.vpn.service.SpeedTestAlarmReceiver;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;

public class MainActivity extends BaseActivity implements View.OnClickListener, PacketListener {

    private FragmentManager fragmentManager = null;

    private SplashFragment splashFragment = null;
    private WelcomeFragment welcomeFragment = null;
    private ShareFragment shareFragment = null;
    private RateFragment rateFragment = null;
    private DonateFragment donateFragment = null;

    private GenericSponsorsFragment sponsorsFragment = null;
    private InAppPurchasesFragment inAppFragment = null;
    private MMBatterySavingFragment batterySavingFragment = null;

    private ListView navList = null;
    private AppDrawerAdapter navAdapter = null;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private final Handler uiHandler = new Handler();

    private Context appContext = null;
    private SettingManager settings = null;
    public int launchCount = 0;

    private String connectLabel = "Connect";
    private String disconnectLabel = "Disconnect";
    private String connectingLabel = "Connecting";
    private String disconnectingLabel = "Disconnecting";
    private long connectingSince = 0;

    private Button disconnectButton = null;
    private TextView connectionMsg = null;
    private TextView shortcutsLabel = null;

    private Button connectButton = null;
    private TextView connectButtonLabel = null;
    private FrameLayout connectHolder = null;
    private LinearLayout connectedHolder = null;
    private ImageView connectedLocationImage = null;
    private LinearLayout locationSelector = null;
    private ImageView targetLocationImage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = MainActivity.this;

        if (settings == null) {
            settings = new SettingManager(appContext);

            launchCount = settings.getInt("AppTotalUsageCounter", 0);
            launchCount = launchCount + 1;
            settings.putString("AppTotalUsageCounter", String.valueOf(launchCount));

            int viewCount = settings.getInt("AppTotalViewCounter", 0);
            viewCount = viewCount + 1;
            settings.putString("AppTotalViewCounter", String.valueOf(viewCount));
        }

        boolean isSmallScreen = VpnUtility.isLowDensity(appContext);
        if (isSmallScreen == true) {
            setContentView(R.layout.main_activity_small);
        } else {
            setContentView(R.layout.main_activity);
        }

        startVpnService();

        scheduleSpeedTest();

        setupViews();
    }

    private void scheduleSpeedTest() {
        if (settings.getBoolean("performSpeedTest", false)) {
            Intent intent = new Intent(this, SpeedTestAlarmReceiver.class);
            intent.putExtra("alarm_message", "speedTestTimer");
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                    AlarmManager.INTERVAL_HOUR, alarmIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unbindVpnService();
        stopVpnService();
    }

    @Override
    public void onStop() {
        super.onStop();

        unbindVpnService();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        bindVpnService();
        setupViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        unbindVpnService();
    }

    @Override
    public void onResume() {
        super.onResume();

        bindVpnService();
        setupViews();
        handleNotificationIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                openDrawer();
                break;
            case R.id.action_share_icon:
                shareApp();
                break;
            case R.id.action_share:
                shareApp();
                break;
            case R.id.action_rate:
                rateApp();
                break;

            case R.id.action_feedback:
                sendFeedback();
                break;
            case R.id.action_support:

                sendSupportEmail();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        if (connectButtonLabel.getText().toString().equalsIgnoreCase(connectLabel)) {
            connectVpn(view);
        } else {
            disconnectVpn(view);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && handleBackPress()) {
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    public void rateApp() {
        settings.putString("AlreadyRated", "true");

        Uri marketUri = Uri.parse("market://details?id=" + getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }

        VpnUtility.sendScreenView(this, "Rate us");
    }

    public void shareApp() {
        settings.putString("LastSharedTime", String.valueOf(new Date().getTime()));

        String emailText = getResources().getString(R.string.share_message_body);
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText + "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        emailIntent.setType("text/plain");
        try {
            startActivity(emailIntent);
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }

        VpnUtility.sendScreenView(this, "Share us");
    }

    private void sendFeedback() {
        String emailList = getResources().getString(R.string.feedback_email_to);
        String emailSubject = getResources().getString(R.string.feedback_email_subject);
        String emailBody = getResources().getString(R.string.feedback_email_body);
        emailBody = buildDebugInfo() + emailBody + "\n\n";

        Uri emailAttachment = null;
        if (VpnUtility.isTrackingEnabled()) {
            emailAttachment = buildLogFileUri();
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailList});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            if (emailAttachment != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, emailAttachment);
            }
            startActivity(Intent.createChooser(emailIntent, "Send Email Using :"));
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }

        VpnUtility.sendScreenView(this, "User feedback");
    }

    private void sendSupportEmail() {
        String emailList = getResources().getString(R.string.support_email_to);
        String emailSubject = getResources().getString(R.string.support_email_subject);
        String emailBody = getResources().getString(R.string.support_email_body);
        emailBody = buildDebugInfo() + emailBody + "\n\n";

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailList});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        try {
            startActivity(Intent.createChooser(emailIntent, "Send Email Using :"));
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }

        VpnUtility.sendScreenView(this, "Support Query");
    }

    private Uri buildLogFileUri() {
        Uri logFileAttachment = null;

        try {
            String logFileName = String.valueOf(new Date().getTime()) + ".log";
            String strDiagnostics = buildDebugInfo() + "\n\n" + VpnUtility.getDiagnostics();
            strDiagnostics = VpnUtility.encryptString("EXTRA_TEXT", strDiagnostics);

            File logDir = new File(appContext.getFilesDir() + "/logs");
            if (!logDir.exists()) {
                logDir.mkdir();
            }
            File logFile = new File(logDir.getAbsolutePath(), logFileName);
            FileOutputStream fileOutputStream = new FileOutputStream(logFile);
            fileOutputStream.write(strDiagnostics.getBytes());
            fileOutputStream.close();

            logFileAttachment = Uri.parse("content://net.weltarix.vpn.fileprovider" + "/logs/" + logFileName);
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }

        return logFileAttachment;
    }

    private String buildDebugInfo() {
        String debugInfo = "";

        try {
            DeviceInfo deviceInfo = new DeviceInfo(appContext, settings);

            debugInfo = "";
            debugInfo = debugInfo + "--------------------------------";
            debugInfo = debugInfo + "\n" + "Do not edit or delete the following information,";
            debugInfo = debugInfo + "\n" + deviceInfo.getDeviceId() + ", " + (deviceInfo.isProUser() ? "1" : "0");
            debugInfo = debugInfo + "\n" + deviceInfo.getManufacturer();
            debugInfo = debugInfo + ", " + deviceInfo.getDeviceModel();
            debugInfo = debugInfo + ", " + deviceInfo.getOsVersion();
            debugInfo = debugInfo + "\n" + deviceInfo.getAppVersionName();
            debugInfo = debugInfo + "\n" + deviceInfo.getNetworkOperator();
            debugInfo = debugInfo + ", " + deviceInfo.getDeviceCountry();
            debugInfo = debugInfo + ", " + deviceInfo.getActiveNetworkDevice();
            debugInfo = debugInfo + "\n" + VpnUtility.connectionTag;
            debugInfo = debugInfo + "\n--------------------------------\n";
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }

        return debugInfo;
    }

    private void setupViews() {
        try {
            if (connectButton == null) {
                Animation cycleAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
                connectButton = (Button) findViewById(R.id.btn_connect_disconnect);
                connectButton.setOnClickListener(this);
                connectButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                connectButton.startAnimation(cycleAnim);
                connectButton.setEnabled(true);
            }

            if (connectButtonLabel == null) {
                connectButtonLabel = (TextView) findViewById(R.id.lbl_btn_connect_disconnect);

                connectLabel = getResources().getString(R.string.connect_text);
                disconnectLabel = getResources().getString(R.string.disconnect_text);

                connectingLabel = getResources().getString(R.string.connecting_text);
                disconnectingLabel = getResources().getString(R.string.disconnecting_text);

                connectButtonLabel.bringToFront();
            }

            if (disconnectButton == null) {
                Animation cycleAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
                disconnectButton = (Button) findViewById(R.id.btn_disconnect);
                disconnectButton.setOnClickListener(this);
                disconnectButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                disconnectButton.startAnimation(cycleAnim);
                disconnectButton.setEnabled(true);
            }

            if (connectionMsg == null) {
                connectionMsg = (TextView) findViewById(R.id.lbl_connection_msg);
                connectionMsg.bringToFront();
            }

            if (connectHolder == null) {
                connectHolder = (FrameLayout) findViewById(R.id.connect_disconnect_holder);
                connectHolder.setVisibility(View.VISIBLE);
            }

            if (connectedHolder == null) {
                connectedHolder = (LinearLayout) findViewById(R.id.connected_state_holder);
                connectedHolder.setVisibility(View.GONE);

                shortcutsLabel = (TextView) findViewById(R.id.lbl_shortcuts);
                shortcutsLabel.setVisibility(View.GONE);
            }

            if (locationSelector == null) {
                locationSelector = (LinearLayout) findViewById(R.id.btn_location_selector);
                locationSelector.setEnabled(true);
                locationSelector.setVisibility(View.VISIBLE);
                locationSelector.setTag("ALL");
                locationSelector.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        showLocationPicker();
                    }
                });
            }

            if (targetLocationImage == null) {
                targetLocationImage = (ImageView) findViewById(R.id.img_target_location);
                targetLocationImage.setBackgroundResource(R.drawable.all_round);
            }

            if (connectedLocationImage == null) {
                connectedLocationImage = (ImageView) findViewById(R.id.img_connected_location);
                connectedLocationImage.setBackgroundResource(0);
            }

            // state 1: connected
            if (VpnUtility.vpnService != null && VpnUtility.vpnService.getState() == 1) {
                updateConnectedState(true, null);
            } else {
                setDisconnectedState();
            }

            setupDrawer();

            showModalFragments();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showLocationPicker() {
        CountrySelectorDialog dialog = new CountrySelectorDialog(this);
        dialog.build();

        dialog.setOnLocationSelectedListener(new CountrySelectorDialog.OnLocationSelectedListener() {
            @Override
            public void onLocationSelected(CountrySelectorDialog sender, String locationCode, int position, int tabIndex) {
                // tab 2: the pro locations need a purchase
                if (tabIndex == 2) {
                    showInAppPurchases(true);
                } else {
                    locationSelector.setTag(locationCode);

                    String imgRoundName = locationCode + "_round";
                    targetLocationImage.setBackgroundResource(appContext.getResources().getIdentifier("drawable/" + imgRoundName.trim().toLowerCase(Locale.getDefault()), null, appContext.getPackageName()));
                }
                sender.dismiss();
            }
        });

        dialog.show();
    }

    private void setupDrawer() {
        try {
            setupNavigationList();

            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
            }

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, true, R.drawable.ic_menu_white_24dp, R.string.app_name,
                    R.string.app_name) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    if (actionBar != null) {
                        actionBar.setTitle(R.string.view_options_text);
                    }
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);

                    if (actionBar != null) {
                        actionBar.setTitle(R.string.app_name);
                    }
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }
            };

            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void setupNavigationList() {
        TextView lblVersion = (TextView) findViewById(R.id.lbl_app_version);
        lblVersion.setText("Version: " + VpnUtility.getVersionName(appContext));

        navList = (ListView) findViewById(R.id.navList);

        navAdapter = new AppDrawerAdapter(this);
        navList.setAdapter(navAdapter);

        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    String item = String.valueOf(navAdapter.getItem(position));
                    if (item.equalsIgnoreCase("SHARE")) {
                        shareApp();
                    } else if (item.equalsIgnoreCase("RATE")) {
                        rateApp();
                    }

                    // Pro
                    else if (item.equalsIgnoreCase("PRO")) {
                        showInAppPurchases(true);
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                    }

                    // FAQ
                    else if (item.equalsIgnoreCase("FAQ")) {
                        openFaq();
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                    }

                    // Support
                    else if (item.equalsIgnoreCase("SUPPORT")) {
                        sendSupportEmail();
                    } else if (item.equalsIgnoreCase("PROBLEM")) {
                        sendFeedback();
                    }

                    // Terms
                    else if (item.equalsIgnoreCase("TERMS")) {
                        openTerms();
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                    }

                    // Privacy
                    else if (item.equalsIgnoreCase("PRIVACY")) {
                        openPrivacy();
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawer(Gravity.START);
                        }
                    }
                } catch (Exception ex) {
                    VpnUtility.getExceptionMessage(ex);
                }

            }
        });
    }

    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private boolean handleBackPress() {
        boolean result = false;

        try {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
                result = true;
            } else if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                result = true;
            } else if (connectButtonLabel.getText().toString().equalsIgnoreCase(disconnectLabel)) {
                if (shouldShowBackKeyAds() == true) {
                    handleBackKeyExit();
                    result = true;
                }
            }
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }

        return result;
    }

    private void showModalFragments() {
        try {
            boolean skipIntro = (getIntent().hasExtra("NOTIFICATION") || (connectButtonLabel.getText().toString().equalsIgnoreCase(connectLabel) == false));
            boolean showInstallersList = settings.getBoolean("SponsorsListEnabled", true);

            boolean showMMBatterySaving = false;

            boolean showShareMessage = false;
            boolean showRateMessage = false;
            boolean showDonateMessage = false;

            if (skipIntro == false) {
                boolean popUpEnabled = false;
                int shareFrequecy = settings.getInt("ShowShareFrequency", 11);
                popUpEnabled = shareFrequecy > 0;

                int rateFrequecy = settings.getInt("ShowRateFrequency", 8);
                popUpEnabled = popUpEnabled | (rateFrequecy > 0);

                int donateFrequecy = settings.getInt("ShowDonateFrequency", 14);
                popUpEnabled = popUpEnabled | (donateFrequecy > 0);

                long nextShareTime = settings.getLong("ShareRepeatFrequency", 21 * 24 * 60 * 60 * 1000);
                long nextDonateTime = settings.getLong("DonateRepeatFrequency", 5 * 24 * 60 * 60 * 1000);

                if (popUpEnabled) {
                    showShareMessage = shareFrequecy > 0;
                    if (showShareMessage) {
                        long lastSharedTime = settings.getLong("LastSharedTime", 0);
                        long currentTime = new Date().getTime();
                        showShareMessage = (currentTime - lastSharedTime) > nextShareTime;
                        showShareMessage = showShareMessage && ((launchCount % shareFrequecy) == 0);
                    }

                    showRateMessage = rateFrequecy > 0;
                    if (showRateMessage) {
                        boolean isRated = settings.getBoolean("AlreadyRated", false);
                        showRateMessage = isRated ? false : showRateMessage;

                        showRateMessage = showRateMessage && ((launchCount % rateFrequecy) == 0);
                    }

                    showDonateMessage = donateFrequecy > 0;
                    if (showDonateMessage) {
                        long lastDonatedTime = settings.getLong("LastDonationTime", 0);
                        long currentTime = new Date().getTime();
                        showDonateMessage = (currentTime - lastDonatedTime) > nextDonateTime;
                        showDonateMessage = showDonateMessage && ((launchCount % donateFrequecy) == 0);
                    }
                }

                showMMBatterySaving = VpnUtility.isBatteryNoticeDue(appContext) ? true : false;

                if (VpnUtility.isTestMode()) {
                    showShareMessage = false;
                    showRateMessage = false;
                    showDonateMessage = false;
                }
            }

            if (fragmentManager == null) fragmentManager = getFragmentManager();

            if ((showInstallersList == true) && this.sponsorsFragment == null) {
                this.sponsorsFragment = new GenericSponsorsFragment();
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                transaction.add(R.id.sponsors_placehodler, this.sponsorsFragment, "mSponsorsListFragment");
                transaction.commit();

                if (skipIntro == true) {
                    this.sponsorsFragment.setDelayElapsed(true);
                }
            }

            if (this.splashFragment == null && (skipIntro == false) && !VpnUtility.isTestMode()) {
                this.splashFragment = new SplashFragment();
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                transaction.add(R.id.splash_placehodler, this.splashFragment, "mSplashFragment");
                transaction.commit();
            }

            if (showMMBatterySaving == true && this.batterySavingFragment == null) {
                settings.putString("ShowMMBatterySaving", "false");

                this.batterySavingFragment = new MMBatterySavingFragment();
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                transaction.add(R.id.modal_placehodler, this.batterySavingFragment, "mMMBatterySavingFragment");
                transaction.commit();
            } else if ((launchCount == 1) && (this.welcomeFragment == null) && (skipIntro == false)) {
                VpnUtility.sendScreenView(this, "New User");

                String installerPkg = VpnUtility.getInstallerPackage(this);
                VpnUtility.sendEvent(this, "AppInstaller", installerPkg);

                this.welcomeFragment = new WelcomeFragment();
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                transaction.add(R.id.modal_placehodler, this.welcomeFragment, "mWelcomeFragment");
                transaction.commit();
            } else if ((showShareMessage == true) && (this.shareFragment == null)) {
                this.shareFragment = new ShareFragment();
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                transaction.add(R.id.modal_placehodler, this.shareFragment, "mShareFragment");
                transaction.commit();
            } else if ((showRateMessage == true) && (this.rateFragment == null)) {
                this.rateFragment = new RateFragment();
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                transaction.add(R.id.modal_placehodler, this.rateFragment, "mRateFragment");
                transaction.commit();
            } else if ((showDonateMessage == true) && (this.donateFragment == null)) {
                this.donateFragment = new DonateFragment();
                FragmentTransaction transaction = this.fragmentManager.beginTransaction();
                transaction.add(R.id.modal_placehodler, this.donateFragment, "mDonateFragment");
                transaction.commit();
            }
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void startVpnService() {
        if (VpnUtility.vpnService == null) {
            Intent intent = new Intent(this, NodeVpnService.class);
            startService(intent);
        } else {
            bindVpnService();
        }
    }

    private void stopVpnService() {
        if (VpnUtility.vpnService != null) {

            // only shut the service down when it is not connected
            if (VpnUtility.vpnService.getState() != 1) {
                VpnUtility.showToastWithLength(appContext, "VpnServiceObj.Exit()", Toast.LENGTH_SHORT);

                VpnUtility.vpnService.shutdown();
            }
        }
    }

    private void bindVpnService() {
        if (VpnUtility.vpnService != null) {
            unbindVpnService();
            VpnUtility.vpnService.addListener(this);
        }
    }

    private void unbindVpnService() {
        if (VpnUtility.vpnService != null) {
            VpnUtility.vpnService.removeListener(this);
        }
    }

    private void connectVpn(View view) {
        int currentTraffic = settings.getInt("NotApprovedSourceCounter", 0);
        int maxTraffic = settings.getInt("NotApprovedSourceThreshold", 10);
        if (currentTraffic < maxTraffic) {
            try {
                Intent vpnIntent = VpnService.prepare(MainActivity.this);
                if (vpnIntent != null) {
                    startActivityForResult(vpnIntent, 0);
                } else {
                    onActivityResult(0, RESULT_OK, null);
                }

                String cn = VpnUtility.getCountryCode(this);
                VpnUtility.sendScreenView(this, "User Connected - (" + cn + ")");
            } catch (Exception ex) {
                VpnUtility.getExceptionMessage(ex);
                showDeviceNotCompatibleDialog();
            }
        } else {
            showAccountSuspendedDialog();
            VpnUtility.sendEvent(appContext, "TrafficThreshold-Account-Suspended", "UI");
        }
    }

    @SuppressWarnings("UnusedParameters")
    private void disconnectVpn(View view) {
        disconnect();
        VpnUtility.sendScreenView(this, "User Disconnected");
    }

    private void disconnect() {
        if (VpnUtility.vpnService != null) {
            setDisconnectingState();

            new Thread(new Runnable() {
                public void run() {
                    VpnUtility.vpnService.disconnect();
                }
            }
            ).start();
        }
    }

    private void requestLocation() {
        if (VpnUtility.vpnService != null) {
            setConnectingState();

            bindVpnService();

            String target = "ALL";
            Object tag = null;

            if (locationSelector != null) {
                tag = locationSelector.getTag();
            }

            if (tag != null) {
                target = (String) tag;
                VpnUtility.sendEvent(this, "LocationRequest", target);
            }

            VpnUtility.vpnService.connect(target);
        }
    }

    private void handleNotificationIntent() {
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            if (getIntent().hasExtra("NOTIFICATION")) {
                String intentSource = getIntent().getStringExtra("NOTIFICATION");
                getIntent().removeExtra("NOTIFICATION");

                if ((intentSource.equalsIgnoreCase("FailedReconnect")) || intentSource.equalsIgnoreCase("IdleReconnect") || intentSource.equalsIgnoreCase("Status")) {
                    // Do nothing;
                } else if (intentSource.equalsIgnoreCase("NotApprovedSource")) {
                    String unauthorizedSource = "";
                    if (getIntent().hasExtra("NOTAPPROVEDSOURCE")) {
                        unauthorizedSource = getIntent().getStringExtra("NOTAPPROVEDSOURCE");
                    }

                    showUnapprovedSourceDialog(unauthorizedSource);
                } else if (intentSource.equalsIgnoreCase("MaxDownload")) {
                    showMaxDownloadDialog();
                } else if (intentSource.equalsIgnoreCase("ShowInAppPurchases")) {
                    showInAppPurchases(false);
                }

                VpnUtility.showToastWithLength(this, "NOTIFICATION: " + intentSource, Toast.LENGTH_SHORT);
            }
        } else {
            VpnUtility.showToast(this, "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {

        if (result == RESULT_OK) {
            startVpnService();
            if (VpnUtility.vpnService == null) {
                setConnectingState();
                new Thread(new Runnable() {
                    public void run() {

                        try {
                            // wait until the started service has registered itself
                            while (VpnUtility.vpnService == null) {
                                Thread.sleep(100);
                            }

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestLocation();
                                }
                            });
                        } catch (Exception ex) {
                            VpnUtility.getExceptionMessage(ex);
                        }
                    }
                }).start();
            } else {
                requestLocation();

            }
        } else {
            showVpnRejectedDialog();
        }
    }

    private void handleBackKeyExit() {
        try {
            if ((settings != null) && (sponsorsFragment != null)) {
                boolean askUser = true;
                boolean askUserEnabled = settings.getBoolean("ForceOnExitAds", false);

                if (askUserEnabled == true) {
                    askUser = settings.getBoolean("bBackKeyAdsDialogLastAnswer", true);
                }

                if (askUser == true) {
                    showViewAdsDialog();

                } else {
                    settings.putString("bBackKeyAdsDialogLastAnswer", "true");
                    if (sponsorsFragment.isAnyAdReady()) {
                        sponsorsFragment.showAvailableAd();
                    } else {
                        settings.putString("bBackKeyAdsDialogLastAnswer", "false");
                        finish();
                    }
                }
            } else {
                finish();
            }
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showViewAdsDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = "";
            String message = "";
            String positiveButton = "";
            String negativeButton = "";

            title = getResources().getString(R.string.viewAdsDialogTitle);
            message = getResources().getString(R.string.viewAdsDialogMessage);
            positiveButton = getResources().getString(R.string.viewAdsDialogPositiveButton);
            negativeButton = getResources().getString(R.string.viewAdsDialogNegativeButton);
            if ((sponsorsFragment != null) && (sponsorsFragment.isAdColonyReady() == true)) {

                message = getResources().getString(R.string.viewVideoAdsDialogMessage);
                positiveButton = getResources().getString(R.string.viewVideoAdsDialogPositiveButton);
            }

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.gray_cloud_gray_sheild_green_lock);
            builder.setCancelable(true);

            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (settings != null) {
                        settings.putString("bBackKeyAdsDialogLastAnswer", "true");
                    }
                    if (sponsorsFragment.isAdColonyReady() == true) {
                        sponsorsFragment.showAdColonyAd();
                    } else if (sponsorsFragment.isAnyAdReady()) {
                        sponsorsFragment.showAvailableAd();
                    } else {
                        dialog.dismiss();
                        finish();

                        return;
                    }

                    dialog.dismiss();

                }
            });

            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            if (sponsorsFragment != null) {
                if (sponsorsFragment.isAnyAdReady() || sponsorsFragment.isAdColonyReady()) {
                    if (settings != null) {
                        settings.putString("bBackKeyAdsDialogLastAnswer", "false");
                    }
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showVpnRejectedDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = getResources().getString(R.string.VpnRejectedDialogTitle);
            String message = getResources().getString(R.string.VpnRejectedDialogMessage);
            String positiveButton = getResources().getString(R.string.VpnRejectedDialogPositiveButton);
            String negativeButton = getResources().getString(R.string.VpnRejectedDialogNegativeButton);
            String neutralButton = getResources().getString(R.string.VpnRejectedDialogNeutralButton);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.gray_cloud_gray_sheild_green_lock);
            builder.setCancelable(true);

            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    connectVpn(null);
                    dialog.dismiss();
                }
            });

            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    String message = getResources().getString(R.string.VpnRejectedDialogHelpMessage);
                    String title = getResources().getString(R.string.help_text);
                    String neutralButton = getResources().getString(R.string.ok_text);

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setIcon(R.drawable.gray_cloud_gray_sheild_green_lock);
                    builder.setCancelable(true);

                    builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    VpnUtility.sendScreenView(MainActivity.this, "VPN Rejected");
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showServerFullDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = getResources().getString(R.string.ServerFullDialogTitle);
            String message = getResources().getString(R.string.ServerFullDialogMessage);
            String neutralButton = getResources().getString(R.string.ok_text);

            String locationCode = "ALL";
            Object tag = null;

            if (locationSelector != null) {
                tag = locationSelector.getTag();
            }

            if (tag != null) {
                locationCode = (String) tag;

                if (!locationCode.equalsIgnoreCase("ALL")) {
                    String locationName = VpnUtility.countryName(locationCode);
                    if (locationName.length() > 0) {
                        title = VpnUtility.countryName(locationCode);
                        message = getResources().getString(R.string.ServerLocationFullDialogMessage);
                    }
                }
            }

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.cloud_delete);
            builder.setCancelable(true);

            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            VpnUtility.sendScreenView(this, "ServerFull - (" + locationCode + ")");

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showDeviceNotCompatibleDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = getResources().getString(R.string.DeviceNotCompatibleialogTitle);
            String message = getResources().getString(R.string.DeviceNotCompatibleDialogMessage);
            String neutralButton = getResources().getString(R.string.ok_text);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.cloud_delete);
            builder.setCancelable(true);

            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showAccountSuspendedDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = getResources().getString(R.string.AccountSuspendedDialogTitle);
            String message = getResources().getString(R.string.AccountSuspendedDialogMessage);
            String neutralButton = getResources().getString(R.string.ok_text);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.cloud_delete);
            builder.setCancelable(true);

            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showUnapprovedSourceDialog(String unauthorizedSource) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = getResources().getString(R.string.UnapprovedSourceDialogTitle);
            String message = getResources().getString(R.string.UnapprovedSourceDialogMessage);
            String neutralButton = getResources().getString(R.string.ok_text);
            String source = "";

            if (unauthorizedSource != null && unauthorizedSource.length() > 0) {

                try {
                    PackageManager packageManager = appContext.getPackageManager();

                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(unauthorizedSource, 0);
                    source = (String) packageManager.getApplicationLabel(applicationInfo);

                    if (source != null && source.length() > 0) {
                        source = "Note: using '" + source + "' is not permitted.";
                    } else {
                        source = "";
                    }
                } catch (Exception ex) {
                    VpnUtility.getExceptionMessage(ex);
                }
            }

            if (source.length() == 0) {
                message = getResources().getString(R.string.UnapprovedSourceDialogMessageNoSource);
            }

            message = message.replace("[unauthorizedSource]", source);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.cloud_delete);
            builder.setCancelable(true);

            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showInAppPurchases(boolean enableBackStack) {
        try {
            if (inAppFragment == null || inAppFragment.isVisible() == false) {
                VpnUtility.sendScreenView(this, "View InAppPurchases");

                inAppFragment = new InAppPurchasesFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.modal_placehodler, inAppFragment, "mInAppPurchasesFragment");
                if (enableBackStack) {
                    transaction.addToBackStack(null);
                }
                transaction.commit();
            }
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void openFaq() {
        try {
            VpnUtility.sendScreenView(this, "View FaqSection");

            openUrl("http://www.tunnel-app.example/faq.htm");
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void openTerms() {
        try {
            VpnUtility.sendScreenView(this, "View TermsSection");

            openUrl("http://www.tunnel-app.example/terms.htm");
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void openPrivacy() {
        try {
            VpnUtility.sendScreenView(this, "View PrivacySection");

            openUrl("http://www.tunnel-app.example/privacy.htm");
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void openUrl(String url) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browser);
    }

    private void showMaxDownloadDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = getResources().getString(R.string.MaxDownloadReachedDialogTitle);
            String message = getResources().getString(R.string.MaxDownloadReachedDialogMessage);
            String neutralButton = getResources().getString(R.string.ok_text);

            long maxXB = settings.getLong("maxDownloadPerSession", 6291456000L);
            String mxb = maxXB > 1073741824 ? String.valueOf((int) (maxXB / 1073741824)) + " GB" : String.valueOf((int) (maxXB / 1048576)) + " MB";

            message = message.replace("[xbLimit]", mxb);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.cloud_delete);
            builder.setCancelable(true);

            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showProtectTunnelDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = getResources().getString(R.string.ProtectTunnelDialogTitle);
            String message = getResources().getString(R.string.ProtectTunnelDialogMessage);
            String neutralButton = getResources().getString(R.string.ok_text);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.cloud_delete);
            builder.setCancelable(true);

            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showNoInternetDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = getResources().getString(R.string.NoInternetDialogTitle);
            String message = getResources().getString(R.string.NoInternetDialogMessage);
            String neutralButton = getResources().getString(R.string.ok_text);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.cloud_delete);
            builder.setCancelable(true);

            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showInternalErrorDialog(String errMsg) {
        if (errMsg == null || errMsg.length() == 0) {
            errMsg = "NA";
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = getResources().getString(R.string.InternalErrorDialogTitle);
            String message = getResources().getString(R.string.InternalErrorDialogMessage);
            String neutralButton = getResources().getString(R.string.ok_text);

            message = message.replace("ERRMSG", errMsg);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.cloud_delete);
            builder.setCancelable(true);

            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void showUnableToConnectDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String title = getResources().getString(R.string.UnableToConnectDialogTitle);
            String message = getResources().getString(R.string.UnableToConnectDialogMessage);
            String neutralButton = getResources().getString(R.string.ok_text);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setIcon(R.drawable.cloud_delete);
            builder.setCancelable(true);

            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    @Override
    public void onEvent(final int stateChange, final String errMsg, final ServerEntry connectedServer) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                String newAction;

                int currentState = stateChange;
                if (VpnUtility.vpnService != null) {
                    currentState = VpnUtility.vpnService.getState();
                }

                // 0: disconnected, 1: connected, 4: disconnecting, anything else: connecting
                switch (currentState) {
                    case 0:
                        newAction = connectLabel;

                        if (errMsg != null && errMsg.length() > 0) {
                            if (errMsg.equalsIgnoreCase("This Server is full!") || errMsg.equalsIgnoreCase("Cannot protect the tunnel")
                                    || errMsg.equalsIgnoreCase("Unable to establish a secure connection!") || errMsg.equalsIgnoreCase("No Internet access")) {
                                if (errMsg.equalsIgnoreCase("This Server is full!")) {
                                    showServerFullDialog();
                                }

                                if (errMsg.equalsIgnoreCase("Cannot protect the tunnel")) {
                                    showProtectTunnelDialog();
                                }

                                if (errMsg.equalsIgnoreCase("No Internet access")) {
                                    showNoInternetDialog();
                                }

                                if (errMsg.equalsIgnoreCase("Unable to establish a secure connection!")) {
                                    showUnableToConnectDialog();
                                }
                            } else if ((errMsg.equalsIgnoreCase("No Tunnel available")) || (errMsg.equalsIgnoreCase("Server rejected our password!")) || (errMsg.equalsIgnoreCase("Internal error when connecting")) || (errMsg.equalsIgnoreCase("Error in server's response")) || (errMsg.equalsIgnoreCase("Connection timed out"))) {
                                if (errMsg.equalsIgnoreCase("Server rejected our password!")) {
                                    // do nothing
                                } else {
                                    showInternalErrorDialog(errMsg);
                                }
                            }
                        }

                        setDisconnectedState();
                        Toast.makeText(appContext, R.string.disconnected_text, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        newAction = disconnectLabel;
                        updateConnectedState(false, connectedServer);

                        Toast.makeText(appContext, R.string.connected_text, Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        newAction = disconnectingLabel;
                        setDisconnectingState();
                        break;
                    default:

                        newAction = connectingLabel;
                        setConnectingState();
                        break;
                }

                if (newAction == connectingLabel) {
                    if (connectingSince == 0) {
                        connectingSince = new Date().getTime();
                    }
                } else {
                    if (connectingSince > 0) {
                        connectingSince = 0;
                    }
                }

                VpnUtility.logInfo("MainActivity", "onConnectionStateChanged StateId: " + stateChange);

                String message = "StateId: " + stateChange + " Msg: " + errMsg;
                VpnUtility.showToastWithLength(appContext, message, Toast.LENGTH_SHORT);
            }
        });
    }

    private void setConnectingState() {
        if (!connectButtonLabel.getText().toString().equalsIgnoreCase(connectingLabel)) {
            shortcutsLabel.setVisibility(View.GONE);
            connectedHolder.setVisibility(View.GONE);
            connectHolder.setVisibility(View.VISIBLE);
            connectButton.setEnabled(false);

            if (locationSelector != null) {
                locationSelector.setEnabled(false);
                locationSelector.setVisibility(View.VISIBLE);
            }

            connectButtonLabel.setText(connectingLabel);

            if (sponsorsFragment != null) {
                sponsorsFragment.hideAppList();
            }
            if (sponsorsFragment != null) {
                sponsorsFragment.setNoAdText(R.string.please_wait);
            }
        }
    }

    private void updateConnectedState(boolean callOnReady, ServerEntry connectedServer) {
        if (!connectButtonLabel.getText().toString().equalsIgnoreCase(disconnectLabel)) {
            if (callOnReady) {
                shortcutsLabel.setVisibility(View.GONE);
                connectedHolder.setVisibility(View.GONE);
                connectHolder.setVisibility(View.VISIBLE);

                if (sponsorsFragment != null) {
                    sponsorsFragment.hideAppList();
                }
            } else {
                shortcutsLabel.setVisibility(View.VISIBLE);
                connectedHolder.setVisibility(View.VISIBLE);
                connectHolder.setVisibility(View.GONE);

                if (sponsorsFragment != null) {
                    sponsorsFragment.toggleAppList();
                }

                if (sponsorsFragment != null && settings != null) {
                    boolean enablePostConnect = settings.getBoolean("PostConnectAdsAllowed", true);
                    if (enablePostConnect == true) {
                        sponsorsFragment.refreshAds();
                    }
                }

                if (connectedServer != null) {
                    if (!connectedServer.location.equalsIgnoreCase("NA")) {
                        try {
                            connectedLocationImage.setBackgroundResource(appContext.getResources().getIdentifier("drawable/" + connectedServer.location.trim().toLowerCase(Locale.getDefault()), null, appContext.getPackageName()));
                        } catch (Exception ex) {
                            VpnUtility.getExceptionMessage(ex);
                            connectedLocationImage.setBackgroundResource(0);
                        }
                    } else {
                        connectedLocationImage.setBackgroundResource(0);
                    }

                    VpnUtility.showToast(appContext, connectedServer.address);
                }
            }

            connectButton.setEnabled(true);

            if (locationSelector != null) {
                locationSelector.setEnabled(false);
                locationSelector.setVisibility(View.GONE);
            }

            connectButtonLabel.setText(disconnectLabel);
            connectButton.setBackgroundResource(R.drawable.disconnect_button);

            if (sponsorsFragment != null) {
                sponsorsFragment.setNoAdText(R.string.view_no_ad_disconnect_text);
            }
        } else {
            if (sponsorsFragment != null) {
                sponsorsFragment.setNoAdText(R.string.view_no_ad_disconnect_text);
            }
        }
    }

    private void setDisconnectingState() {
        if (!connectButtonLabel.getText().toString().equalsIgnoreCase(disconnectingLabel)) {
            shortcutsLabel.setVisibility(View.GONE);
            connectedHolder.setVisibility(View.GONE);
            connectHolder.setVisibility(View.VISIBLE);
            connectButton.setEnabled(false);

            if (locationSelector != null) {
                locationSelector.setEnabled(false);
                locationSelector.setVisibility(View.GONE);
            }

            connectButtonLabel.setText(disconnectingLabel);

            if (sponsorsFragment != null) {
                sponsorsFragment.hideAppList();
            }
            if (sponsorsFragment != null) {
                sponsorsFragment.setNoAdText(R.string.please_wait);
            }
        }
    }

    private void setDisconnectedState() {
        if (!connectButtonLabel.getText().toString().equalsIgnoreCase(connectLabel)) {
            shortcutsLabel.setVisibility(View.GONE);
            connectedHolder.setVisibility(View.GONE);
            connectHolder.setVisibility(View.VISIBLE);
            connectButton.setEnabled(true);

            if (locationSelector != null) {
                locationSelector.setEnabled(true);
                locationSelector.setVisibility(View.VISIBLE);
            }

            connectButtonLabel.setText(connectLabel);
            connectButton.setBackgroundResource(R.drawable.connect_button);

            if (sponsorsFragment != null) {
                sponsorsFragment.hideAppList();
            }
            if (sponsorsFragment != null) {
                sponsorsFragment.setNoAdText(R.string.view_no_ad_connect_text);
            }
        }
    }

    public boolean shouldShowBackKeyAds() {
        boolean result = false;

        if (settings == null || sponsorsFragment == null) return result;

        boolean backKeyAdsEnabled = settings.getBoolean("BackKeyAdsEnabled", true);

        int showBackKeyAdsCount = settings.getInt("ShowBackKeyAdsFrequency", 5);
        result = showBackKeyAdsCount > 0;
        if (result) {
            result = result & backKeyAdsEnabled;
        } else {
            return result;
        }

        result = result & (launchCount > 7);

        long lastDonated = settings.getLong("LastDonationTime", 0);
        long currentTime = new Date().getTime();
        long nextTime = settings.getLong("BackKeyAdsRepeatFrequency", 86400000L);
        long timeDelta = currentTime - lastDonated;
        result = result & (timeDelta > nextTime);

        if (result == true) {
            result = (launchCount % showBackKeyAdsCount) == 0;

            if (!result && !sponsorsFragment.hasShownAd()) {
                if ((launchCount % 2) == 0) {
                    result = true;
                }
            }
        }

        return result;
    }

    public void recordDonation() {
        if (settings != null) {
            long currentTime = new Date().getTime();
            settings.putString("LastDonationTime", String.valueOf(currentTime));

            int donationCounter = settings.getInt("AppTotalDonationCounter", 0);
            donationCounter = donationCounter + 1;
            settings.putString("AppTotalDonationCounter", String.valueOf(donationCounter));
        }
    }

    public boolean isVpnConnected() {
        return VpnUtility.vpnService != null && VpnUtility.vpnService.getState() == 1;
    }

    // An ad was opened or clicked
    public void showInterstitial() {
        recordDonation();

        if (sponsorsFragment != null) {
            sponsorsFragment.showAvailableAd();
        }
    }

    public boolean getBooleanSetting(String key, boolean defValue) {
        if (settings != null) {
            return settings.getBoolean(key, defValue);
        }

        return defValue;
    }
}

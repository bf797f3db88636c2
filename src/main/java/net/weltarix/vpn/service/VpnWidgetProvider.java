/*
 * Runs the home-screen widget that starts or stops the VPN and shows its state. Tapping the button
 * sends a broadcast whose action carries the widget id. In test mode, onReceive then starts
 * NodeVpnService if needed and calls connect or shutdown on the shared VpnUtility.vpnService;
 * otherwise it opens the purchase screen. The service reports progress through
 * STATE_CHANGED_ACTION, and onStateChanged compares the live state with the static lastState, so
 * the UI is redrawn and toasts are shown only on transitions. Static flags shared between the
 * broadcast thread, main-thread posts and the animation thread decide when toasts show and when
 * the connecting animation runs.
 */
package net.weltarix.vpn.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Locale;

import net.weltarix.vpn.R;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.MainActivity;

public class VpnWidgetProvider extends AppWidgetProvider {

    /**
     * Set only when the user taps the button; every show* method clears it, so toasts and opening
     * the app happen only after a tap.
     */
    private static boolean toastEnabled = false;
    /**
     * volatile because the animation thread polls it while other threads set it; while it is true,
     * further taps are ignored.
     */
    private static volatile boolean connecting = false;

    private static SettingManager settings = null;

    /**
     * The connect action is used as a prefix and the widget id is added after it, which is why
     * onReceive checks startsWith.
     */
    public static String STATE_CHANGED_ACTION = "NetBypassVpnServiceVpnWidgetProviderConnectionStateChanged";
    public static String CONNECT_DISCONNECT_ACTION = "NetBypassVpnServiceVpnWidgetProviderConnectDisconnectRequest";

    //==================================================================================
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        VpnUtility.logInfo("VpnWidgetProvider", "onUpdate");
        updateViews(context, null, true, "");
    }
    //==================================================================================
    static int lastState = -1;
    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        VpnUtility.logInfo("VpnWidgetProvider", "onReceive");
        String action = intent.getAction();

        // A tap is handled only in test mode and only when no connect animation is already
        // running; taps during connecting fall through and are ignored.
        if (action.startsWith(CONNECT_DISCONNECT_ACTION) && !connecting && VpnUtility.isTestMode()) {

            toastEnabled = true;

            final String target;
            String widgetLocation = "ALL";

            try {
                // The widget id is the text after the prefix; if parsing fails, the location stays
                // "ALL".
                String widgetStr = action.substring(CONNECT_DISCONNECT_ACTION.length());
                int widgetId = Integer.parseInt(widgetStr);
                widgetLocation = getLocation(context, widgetId);
                VpnUtility.logInfo("VpnWidgetProvider", widgetLocation);
            } catch (Exception e) {
                VpnUtility.getExceptionMessage(e);
            }

            target = widgetLocation;

            // A non-null intent means the user has not yet allowed this app's VPN, so nothing is
            // started.
            Intent intentPrepare = VpnService.prepare(context);
            if (intentPrepare != null) {
                onVpnRejected(context);
            } else {
                startVpnService(context);

                // If no service instance exists yet, there is a 1500 ms wait so the just-started
                // service can register itself; otherwise the check runs almost at once.
                int delay = 1;
                if (VpnUtility.vpnService == null) {
                    delay = 1500;
                    startConnectingAnimation(context);
                }
                final Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (VpnUtility.vpnService == null) {
                            showDisconnected(context);
                        } else {
                            int state = VpnUtility.vpnService.getState();
                            // State 0 starts a connection to the widget's location, and state 1
                            // shuts the connection down; other states do nothing.
                            if (state == 0) {
                                startConnectingAnimation(context);
                                VpnUtility.vpnService.connect(target);
                            }
                            if (state == 1) {
                                showWaiting(context);
                                // shutdown runs on its own thread rather than on the main looper.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VpnUtility.vpnService.shutdown();
                                        showDisconnected(context);
                                    }
                                }).start();
                            }
                        }
                    }
                }, delay);
            }
        }
        else if (intent.getAction().equals(STATE_CHANGED_ACTION)) {
            // An intent without a StateId gets -1 and is ignored.
            int state = intent.getIntExtra("StateId", -1);
            String msg = intent.getStringExtra("Msg");
            String location = intent.getStringExtra("server_location");
            String target = intent.getStringExtra("server_address");

            VpnUtility.logInfo("VpnWidgetProvider", "Address:" + target + " Location: " + location);

            if (state > -1) {
                // Only the presence of a state matters here; onStateChanged reads the live state
                // from the service itself.
                onStateChanged(context, state, msg, location, target);
            }
        }
        else if (!VpnUtility.isTestMode() && action.startsWith(CONNECT_DISCONNECT_ACTION)) {
            // Outside test mode, a tap opens the app on its purchase screen instead of connecting.
            openInAppPurchases(context);
        }
    }
    //==================================================================================
    public static boolean isWidgetAdded(Context context) {
        boolean result = false;
        try {
            // Any exception, such as a missing widget manager, is logged and treated as no widget.
            result = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, VpnWidgetProvider.class)).length > 0;
        }
        catch(Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
        return result;
    }
    //==================================================================================
    private String getLocation(Context context, int widgetId) {
        // The SettingManager is static and made once, on first use.
        if (settings == null) {
            settings = new SettingManager(context);
        }
        // Each widget keeps its own location under "WidgetLocation_" plus its id, with "ALL" as
        // the default.
        String result = settings.getString("WidgetLocation_" + String.valueOf(widgetId), "ALL");
        return result;
    }
    //==================================================================================
    private int getLocationDrawable(Context context, String location) {
        int result = 0;
        try {
            if (location.length() > 0 && !location.equalsIgnoreCase("ALL") && !location.equalsIgnoreCase("NA")) {
                // A location " Abc" maps to the resource "drawable/abc_round"; "ALL", "NA", empty
                // or unknown names give 0.
                result = context.getResources().getIdentifier("drawable/" + location.trim().toLowerCase(Locale.getDefault()) + "_round", null, context.getPackageName());
            }
        }
        catch(Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
        return result;
    }
    //==================================================================================
    private void updateViews(Context context, RemoteViews views, boolean clickable, String location) {
        // Outside test mode the widgets are never redrawn.
        if (VpnUtility.isTestMode()) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, VpnWidgetProvider.class));

            // A null views argument (from onUpdate) builds a fresh layout that shows disconnect if
            // the service is already connected.
            if (views == null) {
                views = new RemoteViews(context.getPackageName(), R.layout.vpn_appwidget);

                if (VpnUtility.vpnService != null && VpnUtility.vpnService.getState() == 1) {
                    views.setImageViewResource(R.id.btn_connect_disconnect, R.drawable.disconnect_button);
                    views.setTextViewText(R.id.lbl_btn_connect_disconnect, context.getResources().getString(R.string.disconnect_text));
                }
            }

            for (int appWidgetId : appWidgetIds) {
                // An explicit location applies to every widget; otherwise each widget shows its
                // own saved location.
                int locationRes = getLocationDrawable(context, location.length() > 0 ? location : getLocation(context, appWidgetId));
                views.setImageViewResource(R.id.img_server_location, locationRes);

                // The same RemoteViews is reused for each widget, but the click intent is set
                // again before each update, so every widget sends its own id.
                if (clickable) {
                    setClickIntent(context, views, appWidgetId);
                }
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }
    //==================================================================================
    private static void setClickIntent(Context context, RemoteViews views, int appWidgetId) {
        Intent btnIntent = new Intent(context, VpnWidgetProvider.class);
        // The widget id at the end of the action makes each widget's broadcast distinct.
        btnIntent.setAction(CONNECT_DISCONNECT_ACTION + String.valueOf(appWidgetId));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) Math.random() , btnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_connect_disconnect, pendingIntent);
    }
    //==================================================================================
    private void startVpnService(Context context) {
        if (VpnUtility.vpnService == null) {
            // lastState is set to 0 when a new service is started, so a later 0 report counts as
            // no change.
            lastState = 0;
            context.startService(new Intent(context, NodeVpnService.class));
        }
    }
    //==================================================================================
    private void onStateChanged(Context context, int state, String info, String location, String host) {
        // Missing service counts as state 0.
        int newState = (VpnUtility.vpnService != null ? VpnUtility.vpnService.getState() : 0);

        switch (newState) {
            case 0:
                // Known failure messages are matched case-insensitively and handled by their own
                // screens; those returns skip the lastState update.
                if ((info != null) && info.length() > 0) {
                    if (info.equalsIgnoreCase("This Server is full!")) {
                        onServerFull(context);
                        return;
                    }
                    if (info.equalsIgnoreCase("Cannot protect the tunnel")) {
                        onProtectFailed(context);
                        return;
                    }
                    if (info.equalsIgnoreCase("No Internet access")) {
                        onNoInternet(context);
                        return;
                    }
                    if (info.equalsIgnoreCase("No Tunnel available") ||
                            info.equalsIgnoreCase("Internal error when connecting") ||
                            info.equalsIgnoreCase("Error in server's response")) {
                        onInternalError(context);
                        return;
                    }
                }
                // Only a change from the previous state shows the toast and redraws, so repeated
                // reports do nothing.
                if (newState != lastState) {
                    showToast(context, R.string.disconnected_text, Toast.LENGTH_SHORT);
                    showDisconnected(context);
                }
                break;
            case 1:
                if (newState != lastState) {
                    showToast(context, R.string.connected_text, Toast.LENGTH_SHORT);
                    showConnected(context, location, host);
                }
                break;
            case 4:
                if (newState != lastState) {
                    showWaiting(context);
                }
                break;
            default:
                if (newState != lastState) {
                    startConnectingAnimation(context);
                }
        }
        // Saved so the next call can tell a real transition from a repeat.
        lastState = newState;
    }
    //==================================================================================
    private void showToast(final Context context, final int messageId, final int duration) {
        try {
            // The flag is read now, on the caller's thread, before posting; so showDisconnected in
            // the on* handlers must come after showToast and openMainActivity, or both would be
            // skipped.
            if (toastEnabled) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, messageId, duration).show();
                    }
                });
            }
        }
        catch(Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }
    //==================================================================================
    private void openMainActivity(final Context context) {
        try {
            // Also limited to tap-driven cases, and the flag is cleared once the activity is
            // launched.
            if (toastEnabled) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        toastEnabled = false;
                        Intent i = new Intent(context, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                });
            }
        }
        catch(Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }
    //==================================================================================
    private void openInAppPurchases(final Context context) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Intent i = new Intent(context, MainActivity.class);
                    // A random action makes this intent differ from earlier ones.
                    i.setAction(""+ Math.random());
                    i.putExtra("NOTIFICATION", "ShowInAppPurchases");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            });
        }
        catch(Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }
    //==================================================================================
    private void onVpnRejected(Context context) {
        showToast(context, R.string.VpnRejectedDialogTitle, Toast.LENGTH_LONG);
        openMainActivity(context);
        showDisconnected(context);
    }
    //==================================================================================
    private void onNoInternet(Context context) {
        showToast(context, R.string.NoInternetDialogMessage, Toast.LENGTH_LONG);
        showDisconnected(context);
    }
    //==================================================================================
    private void onServerFull(Context context) {
        showToast(context, R.string.please_try_again, Toast.LENGTH_SHORT);
        openMainActivity(context);
        showDisconnected(context);
    }
    //==================================================================================
    private void onProtectFailed(Context context) {
        showToast(context, R.string.please_try_again, Toast.LENGTH_SHORT);
        openMainActivity(context);
        showDisconnected(context);
    }
    //==================================================================================
    private void onInternalError(Context context) {
        showToast(context, R.string.InternalErrorDialogMessage, Toast.LENGTH_LONG);
        openMainActivity(context);
        showDisconnected(context);
    }
    //==================================================================================
    private void showDisconnected(Context context) {
        try {
            // Clearing connecting also stops the animation thread at its next loop check.
            toastEnabled = false;
            connecting = false;
            updateButton(context, R.drawable.connect_button, R.string.connect_text, true, "");
        }
        catch(Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }
    //==================================================================================
    private void showWaiting(Context context) {
        try {
            toastEnabled = false;
            connecting = false;
            updateButton(context, R.drawable.disconnect_button, R.string.wait_text, false, "");
        }
        catch(Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }
    //==================================================================================
    private void startConnectingAnimation(final Context context) {
        try {
            // The flag check keeps a single animation thread at a time.
            if (!connecting) {
                connecting = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int n = 1;
                            // Cycles through four frames every 300 ms until a show* method clears
                            // connecting; each frame checks again so a frame is not drawn after
                            // the stop.
                            while (connecting) {
                                switch (n) {
                                    case 1:
                                        if (connecting) updateButton(context, R.drawable.connecting_button1, R.string.wait_text, false, "");
                                        break;
                                    case 2:
                                        if (connecting) updateButton(context, R.drawable.connecting_button2, R.string.wait_text1, false, "");
                                        break;
                                    case 3:
                                        if (connecting) updateButton(context, R.drawable.connecting_button2, R.string.wait_text2, false, "");
                                        break;
                                    case 4:
                                        if (connecting) updateButton(context, R.drawable.connecting_button1, R.string.wait_text1, false, "");
                                        break;
                                }
                                if (++n > 4) n = 1;
                                Thread.sleep(300);
                            }
                        }
                        catch(Exception e) {
                            VpnUtility.getExceptionMessage(e);
                        }
                    }
                }).start();
            }
        }
        catch(Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }
    //==================================================================================
    private void showConnected(Context context, String location, String host) {
        try {
            toastEnabled = false;
            connecting = false;
            updateButton(context, R.drawable.disconnect_button, R.string.disconnect_text, true, location);
        }
        catch(Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }
    //==================================================================================
    private void updateButton(Context context, int drawableRes, int stringRes, boolean clickable, String location) {
        // Each update builds a new RemoteViews, so settings from earlier updates are not carried
        // over.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vpn_appwidget);
        views.setImageViewResource(R.id.btn_connect_disconnect, drawableRes);
        views.setTextViewText(R.id.lbl_btn_connect_disconnect, context.getResources().getString(stringRes));
        updateViews(context, views, clickable, location);
    }
    //==================================================================================
}

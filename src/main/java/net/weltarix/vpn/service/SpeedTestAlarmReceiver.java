/*
 * Broadcast receiver that measures server response times. On a "speedTestTimer" alarm, and only
 * while no VPN service instance is registered, it pings every stored server on a background thread
 * and saves the measured times. Each broadcast builds fresh settings and connection store objects,
 * while the SupportService checker is created once per receiver instance on first use. The server
 * list is saved only after every server has been measured.
 */
package net.weltarix.vpn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.weltarix.vpn.client.ConnectionManager;
import net.weltarix.vpn.client.ServerEntry;
import net.weltarix.vpn.client.ServerList;
import net.weltarix.vpn.client.SupportService;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;

public class SpeedTestAlarmReceiver extends BroadcastReceiver {

    private Context context = null;

    private SettingManager settings = null;

    private SupportService checker = null;

    private ConnectionManager store = null;

    public SpeedTestAlarmReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            this.context = context;

            settings = new SettingManager(context);
            store = new ConnectionManager(settings);

            String message = intent.getStringExtra("alarm_message");

            // The extra must be present, non-empty and equal to "speedTestTimer" ignoring case. A
            // non-null VpnUtility.vpnService means NodeVpnService is running, and then no test
            // runs.
            if ((message != null) && (message.length() > 0)
                    && message.equalsIgnoreCase("speedTestTimer")
                    && (VpnUtility.vpnService == null))
                runSpeedTest();

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    private void runSpeedTest() {

        new Thread() {

            public void run() {

                try {

                    if (isNetworkAvailable()) {

                        List<ServerEntry> nodes = new ArrayList<>();
                        // The server list is fetched again inside the loop, while max fixes the
                        // count taken at the start.
                        int max = store.getServers("ALL").size();

                        if (checker == null)
                            checker = new SupportService(context, settings, store);

                        for (int s = 0; s < max; s++) {

                            ServerEntry node = store.getServers("ALL").get(s);
                            measure(node);
                            nodes.add(node);
                        }

                        // An exception in the loop jumps to the catch below, so a partial list is
                        // never saved.
                        if (nodes.size() == max) {
                            store.saveServerList(new ServerList(nodes));
                        }
                    }

                } catch (Exception ex) {
                    VpnUtility.getExceptionMessage(ex);
                }
            }
        }.start();
    }

    /**
     * Results 2 and 3 record the elapsed milliseconds; a ping sent at 1000 and answered at 1250
     * stores 250. Result 1 stores Long.MAX_VALUE minus the start time, far above any real elapsed
     * time. Any other result leaves the stored ping length unchanged.
     */
    private void measure(ServerEntry node) {

        try {

            long currentTime = new Date().getTime();
            int result = checker.sendPingToServer(node);

            if ((result == 3) || (result == 2))
                node.setPingLen(new Date().getTime() - currentTime);
            else if (result == 1)
                node.setPingLen(Long.MAX_VALUE - currentTime);

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return ((networkInfo != null) && (networkInfo.isConnected()));
    }

}

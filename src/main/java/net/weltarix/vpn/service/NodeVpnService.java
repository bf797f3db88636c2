/*
 * Android VPN service that owns the tunnel and its helpers and exposes synchronized connect,
 * disconnect, state and listener calls, all of which delegate to the tunnel. onCreate registers
 * the instance in VpnUtility.vpnService and builds the settings, connection store and notification
 * helper. It builds the VpnManager tunnel only on a licensed install. While the tunnel is null,
 * every delegating call does nothing or reports state 0. onDestroy runs shutdown, which stops the
 * tunnel, releases the other components, clears the static reference and stops the service.
 */
package net.weltarix.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import net.weltarix.vpn.client.ConnectionManager;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.StatusNotificationManager;
import net.weltarix.vpn.service2.VpnUtility;

public class NodeVpnService extends VpnService {

    private Context context = null;

    private SettingManager settings = null;

    private ConnectionManager sampleStore = null;

    private VpnManager tunnel = null;

    private StatusNotificationManager helper = null;

    @Override
    public void onCreate() {

        VpnUtility.showToast(getBaseContext(), "NodeVpnService -> onCreate");

        // Setup failures are only logged and leave later components null; the delegating methods
        // then fall back to their no-tunnel behaviour.
        try {

            VpnUtility.vpnService = this;
            init();

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        VpnUtility.showToast(getBaseContext(), "NodeVpnService -> onStartCommand");

        return START_STICKY;  // let the system recreate the service if it gets killed
    }

    @Override
    public IBinder onBind(Intent intent) {

        VpnUtility.showToast(getBaseContext(), "NodeVpnService -> onBind");

        return super.onBind(intent);
    }

    @Override
    public void onLowMemory() {

        VpnUtility.showToast(getBaseContext(), "NodeVpnService -> onLowMemory");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        VpnUtility.showToast(getBaseContext(), "NodeVpnService -> onDestroy");

        shutdown();
    }

    /**
     * Each component is built only if it is still null, and in dependency order: the connection
     * store takes the settings, and the tunnel takes all the others.
     */
    private void init() {

        if (context == null)
            context = getBaseContext();

        if (settings == null)
            settings = new SettingManager(context);

        if (sampleStore == null)
            sampleStore = new ConnectionManager(settings);

        if (helper == null)
            helper = new StatusNotificationManager(context, this);

        // When the license check fails no tunnel exists, so connect, disconnect and the listener
        // methods are silently ignored.
        if ((tunnel == null) && VpnUtility.isLicensedInstall(context))
            tunnel = new VpnManager(context, settings, sampleStore, helper, this);

    }

    /**
     * The tunnel is stopped before the components it was given are disposed. Clearing
     * VpnUtility.vpnService lets SpeedTestAlarmReceiver run its tests again.
     */
    private void release() {

        try {

            if (tunnel != null)
                tunnel.stop();

            if (helper != null)
                helper.dispose();

            if (sampleStore != null)
                sampleStore.clear();

            if (settings != null)
                settings.release();

            tunnel = null;
            helper = null;
            sampleStore = null;
            settings = null;
            context = null;

            VpnUtility.vpnService = null;

            this.stopSelf();

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    public synchronized void shutdown() {

        VpnUtility.logInfo("NodeVpnService", "Exit");

        release();
    }

    public synchronized void connect(String location) {

        if (tunnel != null)
            tunnel.connect(location);

    }

    public synchronized void disconnect() {

        if (tunnel != null)
            tunnel.disconnect();

    }

    /**
     * 0 means no tunnel exists; any other value comes from VpnManager.
     */
    public synchronized int getState() {

        if (tunnel != null)
            return tunnel.getState();
        else
            return 0;
    }

    public synchronized void addListener(PacketListener listener) {

        if (tunnel != null)
            tunnel.addListener(listener);
    }

    public synchronized void removeListener(PacketListener listener) {

        if (tunnel != null)
            tunnel.removeListener(listener);
    }
}

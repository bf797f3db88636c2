package net.weltarix.vpn;

import android.content.Context;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import net.weltarix.vpn.client.ConnectionManager;
import net.weltarix.vpn.server.VpnServerStandIn;
import net.weltarix.vpn.service.NodeVpnService;
import net.weltarix.vpn.service.VpnManager;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.StatusNotificationManager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device side of a VPN under Robolectric: the TUN device is a temp file that
 * VpnService.Builder.establish hands back, and sockets are protected. Tests that use it name both
 * shadows in their @Config.
 */
public class TunnelHost {

    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {

        public static File device;

        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Implements(VpnService.class)
    public static class ShadowTunnelService extends ShadowVpnService {

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /** The server stand-in on 127.0.0.1, its server list stored in the settings. */
    public static VpnServerStandIn startServer(Context context) throws IOException {
        VpnServerStandIn server = new VpnServerStandIn("127.0.0.1", "US", 0, 0);
        new SettingManager(context).putString("ServerList", server.serverListJson());
        return server;
    }

    /**
     * Starts NodeVpnService; its licence check refuses this install, so the test begins behind
     * it: the tunnel is the VpnManager that init builds for a licensed install. The user has
     * allowed the app's VPN.
     */
    public static NodeVpnService startService(Context context) throws IOException {
        ShadowVpnBuilder.device = File.createTempFile("tun", ".dev");
        ShadowVpnBuilder.device.deleteOnExit();
        ShadowVpnService.setPrepareResult(null);
        SettingManager settings = new SettingManager(context);

        NodeVpnService service = Robolectric.setupService(NodeVpnService.class);
        VpnManager tunnel = new VpnManager(context, settings, new ConnectionManager(settings),
                new StatusNotificationManager(context, service), service);
        ReflectionHelpers.setField(service, "tunnel", tunnel);
        return service;
    }

    public static VpnManager tunnelOf(NodeVpnService service) {
        return ReflectionHelpers.getField(service, "tunnel");
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("condition not met in 15 s");
    }
}

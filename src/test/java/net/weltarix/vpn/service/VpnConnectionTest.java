package net.weltarix.vpn.service;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import net.weltarix.vpn.R;
import net.weltarix.vpn.client.ConnectionManager;
import net.weltarix.vpn.server.VpnServerStandIn;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.StatusNotificationManager;
import net.weltarix.vpn.service2.VpnUtility;
import net.weltarix.vpn.ui.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connect and disconnect end to end against the VPN server stand-in, from a VpnManager built as
 * NodeVpnService.init builds it (the licence check refuses this install, so the service holds no
 * tunnel of its own). The TUN device is a temp file handed back by VpnService.Builder.establish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnConnectionTest.ShadowVpnBuilder.class, VpnConnectionTest.ShadowTunnelService.class})
public class VpnConnectionTest {

    @Implements(VpnService.class)
    public static class ShadowTunnelService extends ShadowVpnService {

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {

        static File device;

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

    // An IPv4 ICMP echo request from 10.8.0.2 to 10.8.0.1
    static final byte[] ECHO_REQUEST = {
            0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0x66, (byte) 0xcc, 10, 8, 0, 2, 10, 8, 0, 1,
            8, 0, (byte) 0xf7, (byte) 0xfe, 0, 1, 0, 0};

    private Application context;
    private VpnServerStandIn server;
    private SettingManager settings;
    private NodeVpnService service;
    private MainActivity activity;
    private VpnManager manager;
    private final List<String> stateMessages = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new VpnServerStandIn("127.0.0.1", "US", 0, 0);
        settings = new SettingManager(context);
        settings.putString("ServerList", server.serverListJson());
        ShadowVpnBuilder.device = File.createTempFile("tun", ".dev");
        service = Robolectric.buildService(NodeVpnService.class).get();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (manager != null)
            manager.stop();
        server.stop();
        ShadowVpnBuilder.device.delete();
    }

    private void connect() {
        manager = new VpnManager(context, settings, new ConnectionManager(settings), new StatusNotificationManager(context, service), service);
        manager.addListener(activity);
        manager.addListener((state, message, server) -> stateMessages.add(state + " " + message));
        manager.start2("ALL");
    }

    private String connectLabel() {
        return ((TextView) activity.findViewById(R.id.lbl_btn_connect_disconnect)).getText().toString();
    }

    /** Runs the main looper until the attempt has come this far. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("label " + connectLabel() + ", state " + manager.getState() + ", events " + server.events);
    }

    /** Until the attempt has ended and the screen shows Connect again. */
    private void awaitDisconnected(String serverEvent) throws InterruptedException {
        await(() -> server.events.contains(serverEvent) && manager.getState() == 0 && connectLabel().equals("Connect"));
    }

    private String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void connectsForwardsAPacketAndDisconnects() throws Exception {
        Files.write(ShadowVpnBuilder.device.toPath(), ECHO_REQUEST);

        connect();
        await(() -> connectLabel().equals("Disconnect"));

        assertEquals(1, manager.getState());
        assertTrue(server.events.contains("CONFIG"));
        assertTrue(server.events.contains("LOGIN"));
        assertEquals(1, server.getSessionCount());

        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("Weltarix VPN is connected", status.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(status.extras.getString(Notification.EXTRA_TEXT).startsWith("Sent: 0.00MB"));

        // The device's echo request went through the tunnel; the server's reply came back to it.
        byte[] device = new byte[0];
        for (int i = 0; i < 100 && device.length <= ECHO_REQUEST.length; i++) {
            Thread.sleep(50);
            device = Files.readAllBytes(ShadowVpnBuilder.device.toPath());
        }
        byte[] reply = Arrays.copyOfRange(device, ECHO_REQUEST.length, device.length);
        assertEquals(ECHO_REQUEST.length, reply.length);
        assertEquals(0, reply[20]);
        assertArrayEquals(Arrays.copyOfRange(ECHO_REQUEST, 12, 16), Arrays.copyOfRange(reply, 16, 20));

        // What NodeVpnService.refresh does when the user taps Disconnect
        manager.disconnect();
        awaitDisconnected("LOGOUT");

        assertEquals(0, manager.getState());
        assertTrue(server.events.contains("LOGOUT"));
        assertEquals(0, server.getSessionCount());
    }

    @Test
    public void fullServerShowsTheServerFullDialog() throws Exception {
        server.capacity = 0;
        connect();
        awaitDisconnected("FULL");
        await(() -> "Servers busy".equals(latestDialogTitle()));
    }

    @Test
    public void wrongPasswordIsRejectedWithoutADialog() throws Exception {
        server.settings.put("vpnPassword", "stale");
        connect();
        awaitDisconnected("INVALIDLOGIN");
        assertEquals(null, latestDialogTitle());
    }

    @Test
    public void noTunnelAnswerTriesUdpThenTcp() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            server.settings.put("serverList", new JSONArray(server.serverListJson())
                    .put(0, new JSONArray(server.serverListJson()).getJSONObject(0).put("vpnPort", silent.getLocalPort())).toString());
            connect();
            await(() -> VpnUtility.getDiagnostics().contains("establishVpnTunnel -> Error"));
            awaitDisconnected("CONFIG");
        }
        assertTrue(VpnUtility.getDiagnostics().contains("Try TCP protocol"));
        assertTrue(VpnUtility.getDiagnostics().contains("Connection refused"));
    }

    @Test
    public void refusedByTheConfigServer() throws Exception {
        server.settings.put("allowedToConnect", false);
        connect();
        awaitDisconnected("CONFIG");
        await(() -> stateMessages.contains("0 Server doesn't want us to connect anymore!"));
        assertEquals(0, server.getSessionCount());
    }
}

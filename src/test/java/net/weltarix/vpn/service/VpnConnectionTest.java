/*
 * Drives MainActivity's connect and disconnect buttons end to end against the server from
 * TunnelHost.startServer, with the shadowed VPN builder and tunnel service listed in @Config.
 * ShadowVpnBuilder.device is a file the tunnel reads packets from and writes packets to, so the
 * tests write into it and read back from it. setUp starts the server and the NodeVpnService, then
 * registers a listener that logs each state change as "state message", and only after that builds
 * the screen. Every outcome is reached asynchronously and checked with await on the button label,
 * service.getState(), the server's events or those logged messages. tearDown destroys the service
 * before stopping the server.
 */
package net.weltarix.vpn.service;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import net.weltarix.vpn.R;
import net.weltarix.vpn.TunnelHost;
import net.weltarix.vpn.server.VpnServerStandIn;
import net.weltarix.vpn.ui.MainActivity;

import static net.weltarix.vpn.TunnelHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connect and disconnect as the user does them on the main screen, end to end against the VPN
 * server stand-in, and the connection errors the screen handles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunnelHost.ShadowVpnBuilder.class, TunnelHost.ShadowTunnelService.class})
public class VpnConnectionTest {

    // An IPv4 ICMP echo request from 10.8.0.2 to 10.8.0.1
    static final byte[] ECHO_REQUEST = {
            0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0x66, (byte) 0xcc, 10, 8, 0, 2, 10, 8, 0, 1,
            8, 0, (byte) 0xf7, (byte) 0xfe, 0, 1, 0, 0};

    private Application context;
    private VpnServerStandIn server;
    private NodeVpnService service;
    private MainActivity activity;
    // Synchronized because the service's listener adds entries while the test polls contains.
    private final List<String> stateMessages = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TunnelHost.startServer(context);
        service = TunnelHost.startService(context);
        // Entries read like "0 Connection refused". State 0 goes with the Connect label and 1 with
        // being connected.
        service.addListener((state, message, entry) -> stateMessages.add(state + " " + message));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
    }

    private String connectLabel() {
        return ((TextView) activity.findViewById(R.id.lbl_btn_connect_disconnect)).getText().toString();
    }

    private void tapConnect() {
        activity.findViewById(R.id.btn_connect_disconnect).performClick();
    }

    /** Until the attempt has ended, the server saw the event and the screen shows Connect again. */
    private void awaitDisconnected(String serverEvent) throws InterruptedException {
        // All three are awaited together, since the server event, the service state and the label
        // change at different moments.
        await(() -> server.events.contains(serverEvent) && service.getState() == 0 && connectLabel().equals("Connect"));
    }

    private String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void connectsForwardsAPacketAndDisconnects() throws Exception {
        // The request is written before connecting, so the tunnel finds it on the device as soon
        // as it is up.
        Files.write(TunnelHost.ShadowVpnBuilder.device.toPath(), ECHO_REQUEST);

        tapConnect();
        // The label changes to Connecting as soon as the button is clicked, before any reply from
        // the server.
        assertEquals("Connecting", connectLabel());
        await(() -> connectLabel().equals("Disconnect"));

        assertEquals(1, service.getState());
        // Connecting took a config request and a login and left one session open. The screen shows
        // the US flag and the app list.
        assertTrue(server.events.containsAll(Arrays.asList("CONFIG", "LOGIN")));
        assertEquals(1, server.getSessionCount());
        assertEquals(R.drawable.us, shadowOf(activity.findViewById(R.id.img_connected_location).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_list_container).getVisibility());

        // The foreground notification shows the connected title, the sent traffic starting at
        // 0.00MB and the green refresh icon.
        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("Weltarix VPN is connected", status.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(status.extras.getString(Notification.EXTRA_TEXT).startsWith("Sent: 0.00MB"));
        assertEquals(R.drawable.green_circle_refresh, status.getSmallIcon().getResId());

        // The device's echo request went through the tunnel; the server's reply came back to it.
        await(() -> server.events.contains("ECHO"));
        // A one-element array lets the await lambda keep the last read. Once the file holds twice
        // the request's length, the request is followed by the reply.
        byte[][] device = new byte[1][];
        await(() -> (device[0] = readDevice()).length == 2 * ECHO_REQUEST.length);
        byte[] reply = Arrays.copyOfRange(device[0], ECHO_REQUEST.length, device[0].length);
        // Byte 20 is the ICMP type, and 0 marks an echo reply. The reply's destination, bytes 16
        // to 19, is the request's source, bytes 12 to 15.
        assertEquals(0, reply[20]);
        assertArrayEquals(Arrays.copyOfRange(ECHO_REQUEST, 12, 16), Arrays.copyOfRange(reply, 16, 20));

        // Disconnecting uses a separate btn_disconnect view, not the connect button.
        activity.findViewById(R.id.btn_disconnect).performClick();
        awaitDisconnected("LOGOUT");
        assertEquals(0, server.getSessionCount());
        await(() -> stateMessages.contains("0 Connection should be closed ASAP"));
        // Notification id 10001 carries both the idle notice and, in the next test, the
        // download-limit notice.
        Notification idle = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10001);
        assertEquals("VPN disconnected", idle.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void downloadLimitEndsTheSessionWithItsNotification() throws Exception {
        // The config answer sets a per-session download limit low enough that the session ends by
        // itself after connecting.
        server.settings.put("maxDownloadPerSession", "100");
        tapConnect();
        await(() -> stateMessages.contains("0 Max download limit per application is reached!"));
        Notification limit = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10001);
        assertEquals("Download limit reached", limit.extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap intent marks the cause with NOTIFICATION=MaxDownload.
        Intent tap = shadowOf(limit.contentIntent).getSavedIntent();
        assertEquals("MaxDownload", tap.getStringExtra("NOTIFICATION"));
    }

    // Wraps the checked exception in an unchecked one so the read can sit inside an await lambda.
    private static byte[] readDevice() {
        try {
            return Files.readAllBytes(TunnelHost.ShadowVpnBuilder.device.toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void notApprovedFlowEndsTheSessionAndNamesItsSource() throws Exception {
        tapConnect();
        await(() -> connectLabel().equals("Disconnect"));

        // Over 50 MB from 10.8.0.1 to the device, and the scan interval over
        TrafficMonitor monitor = ReflectionHelpers.getField(TunnelHost.tunnelOf(service), "sessionMonitor");
        // Only the first 20 bytes of ECHO_REQUEST, its IPv4 header, are copied, giving the flow
        // its addresses. The remaining bytes are zero.
        byte[] packet = new byte[65535];
        System.arraycopy(ECHO_REQUEST, 0, packet, 0, 20);
        // 801 × 65,535 bytes is 52,493,535 bytes, just above the 52,428,800 bytes in 50 MiB.
        for (int i = 0; i < 801; i++)
            monitor.recordPacket(packet);
        // Zeroing lastCheck lets the session's next scan run at once.
        ReflectionHelpers.setField(monitor, "lastCheck", 0L);

        await(() -> service.getState() == 0);
        // Ending the session starts an activity whose extras give the reason and the source
        // address 10.8.0.2.
        Intent shown = shadowOf(context).getNextStartedActivity();
        assertEquals("NotApprovedSource", shown.getStringExtra("NOTIFICATION"));
        assertEquals("10.8.0.2", shown.getStringExtra("NOTAPPROVEDSOURCE"));
        await(() -> stateMessages.contains("0 Use of this application is not allowed!"));
    }

    @Test
    public void fullServerShowsTheServerFullDialog() throws Exception {
        // Capacity 0 makes the server answer FULL, and the screen shows the "Servers busy" dialog.
        server.capacity = 0;
        tapConnect();
        awaitDisconnected("FULL");
        assertEquals("Servers busy", latestDialogTitle());
    }

    @Test
    public void wrongPasswordIsRejectedWithoutADialog() throws Exception {
        // The config answer hands out the password "stale", which the server's login rejects with
        // INVALIDLOGIN. No dialog follows, only the state message.
        server.settings.put("vpnPassword", "stale");
        tapConnect();
        awaitDisconnected("INVALIDLOGIN");
        assertNull(latestDialogTitle());
        await(() -> stateMessages.contains("0 Server rejected our password!"));
    }

    /** Connects to a tunnel port where the UDP socket is silent, or closed when asked. */
    private void connectToUdpPortThenTcp(boolean closed) throws Exception {
        // A bound loopback UDP socket that never answers. Its port goes into the first entry of
        // the server list that the config answer returns. With closed set to true, the socket is
        // closed after its port is taken, so that port is unreachable instead of silent.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            JSONArray list = new JSONArray(server.serverListJson());
            list.getJSONObject(0).put("vpnPort", silent.getLocalPort());
            server.settings.put("serverList", list.toString());
            if (closed)
                silent.close();
            tapConnect();
            // Either way, the attempt ends with "Connection refused", the diagnostics show that
            // TCP was tried, and the screen returns to Connect after a CONFIG event.
            await(() -> stateMessages.contains("0 Connection refused"));
        }
        assertTrue(net.weltarix.vpn.service2.VpnUtility.getDiagnostics().contains("Try TCP protocol"));
        awaitDisconnected("CONFIG");
    }

    @Test
    public void noTunnelAnswerTriesUdpThenTcp() throws Exception {
        connectToUdpPortThenTcp(false);
    }

    @Test
    public void anUnreachableUdpPortTriesTcp() throws Exception {
        connectToUdpPortThenTcp(true);
    }

    @Test
    public void refusedByTheConfigServer() throws Exception {
        // The config answer refuses the connection, so the attempt stops after CONFIG and no
        // session is opened.
        server.settings.put("allowedToConnect", false);
        tapConnect();
        awaitDisconnected("CONFIG");
        await(() -> stateMessages.contains("0 Server doesn't want us to connect anymore!"));
        assertEquals(0, server.getSessionCount());
    }
}

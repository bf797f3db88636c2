/*
 * Feeds hand-built IPv4 packets to TrafficMonitor. inspect is expected to return 1 for BitTorrent,
 * 2 for torrent-related traffic and 0 for anything else, and each blocked packet increases
 * NotApprovedSourceCounter. recordPacket adds bytes to per-address flows, and scanFlows asks the
 * config server about large flows through the SupportService passed to the constructor. The
 * answers arrive asynchronously, which is why those tests poll with await. The monitor shares its
 * settings with the test, so counters and flags can be read or set directly.
 */
package net.weltarix.vpn.service;

import android.app.Application;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import net.weltarix.vpn.client.ConnectionManager;
import net.weltarix.vpn.client.SupportService;
import net.weltarix.vpn.TunnelHost;
import net.weltarix.vpn.server.VpnServerStandIn;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;

import static net.weltarix.vpn.TunnelHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * TrafficMonitor: which packets count as BitTorrent or torrent-related, what a blocked one costs,
 * and how large flows are checked with the config server and reported by size.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficMonitorTest {

    /**
     * IP protocol numbers as they appear in byte 9 of an IPv4 header.
     */
    private static final byte TCP = 6;
    private static final byte UDP = 17;

    private Application context;
    private SettingManager settings;
    private VpnServerStandIn server;
    private TrafficMonitor monitor;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        settings = new SettingManager(context);
        server = TunnelHost.startServer(context);
        // The SupportService lets scanFlows reach the server started just above.
        monitor = new TrafficMonitor(context, settings, new SupportService(context, settings, new ConnectionManager(settings)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An IPv4 packet from 10.8.0.2:40000 with a 20-byte transport header, padded to length. */
    static byte[] packet(byte protocol, int[] destination, int destPort, String payload, int length) {
        byte[] body = payload.getBytes(StandardCharsets.ISO_8859_1);
        // Length 0 gives an unpadded packet: 20 bytes of IP header, 20 of transport header and the
        // payload.
        byte[] packet = new byte[Math.max(length, 40 + body.length)];
        // 0x45 is IPv4 with a five-word, 20-byte header.
        packet[0] = 0x45;
        packet[9] = protocol;
        // Bytes 12 to 15 are the source address; byte 14 stays 0, which gives 10.8.0.2.
        packet[12] = 10;
        packet[13] = 8;
        packet[15] = 2;
        for (int i = 0; i < 4; i++)
            packet[16 + i] = (byte) destination[i];
        // Ports are big-endian: the source port 40000 goes in bytes 20 and 21, the destination
        // port in 22 and 23.
        packet[20] = (byte) (40000 >> 8);
        packet[21] = (byte) 40000;
        packet[22] = (byte) (destPort >> 8);
        packet[23] = (byte) destPort;
        System.arraycopy(body, 0, packet, 40, body.length);
        return packet;
    }

    static final int[] PEER = {93, 184, 216, 34};
    static final int[] DNS = {8, 8, 8, 8};

    @Test
    public void packetsAreClassified() {
        // The 20-byte handshake prefix counts only when the packet is padded to 108 bytes, that is
        // 68 payload bytes, the size of a full BitTorrent handshake. The same prefix in a 60-byte
        // packet returns 0.
        assertEquals(1, monitor.inspect(packet(TCP, PEER, 6881, "\u0013BitTorrent protocol", 108)));
        assertEquals(0, monitor.inspect(packet(TCP, PEER, 6881, "\u0013BitTorrent protocol", 60)));
        // A UDP query naming info_hash and get_peers counts as BitTorrent. Loose "hash" and "peer"
        // words, a tracker-style query string and a DNS name with "torrent" only count as
        // torrent-related.
        assertEquals(1, monitor.inspect(packet(UDP, PEER, 6881, "d1:ad2:id20:xxxxe9:info_hash20:yyyy1:q9:get_peers", 0)));
        assertEquals(2, monitor.inspect(packet(UDP, PEER, 6881, "hash and peer", 0)));
        assertEquals(2, monitor.inspect(packet(TCP, PEER, 80, "GET /?infohash=1&port=2", 0)));
        assertEquals(2, monitor.inspect(packet(UDP, DNS, 53, "tracker.torrent.example", 0)));
        // On port 53 the info_hash and peer_id words alone do not count, and neither does a plain
        // HTTP request.
        assertEquals(0, monitor.inspect(packet(UDP, DNS, 53, "info_hash peer_id", 0)));
        assertEquals(0, monitor.inspect(packet(TCP, PEER, 80, "GET / HTTP/1.1", 0)));
        // 19 bytes cannot hold a 20-byte IPv4 header, and version 6 in the first nibble is not
        // inspected.
        assertEquals(0, monitor.inspect(new byte[19]));
        byte[] ipv6 = packet(TCP, PEER, 6881, "\u0013BitTorrent protocol", 108);
        ipv6[0] = 0x60;
        assertEquals(0, monitor.inspect(ipv6));
    }

    @Test
    public void bitTorrentCountsTowardsSuspensionUnlessAllowed() {
        byte[] handshake = packet(TCP, PEER, 6881, "\u0013BitTorrent protocol", 108);
        // Each blocked handshake raises NotApprovedSourceCounter by one and adds a threshold entry
        // to the diagnostics.
        assertEquals(1, monitor.inspect(handshake));
        assertEquals(1, monitor.inspect(handshake));
        assertEquals(2, settings.getInt("NotApprovedSourceCounter", 0));
        assertTrue(VpnUtility.getDiagnostics().contains("TrafficThreshold-NotApprovedSource"));

        // Once BitTorrentAllowed is "true", the same packet returns 0 and the counter stays at 2.
        settings.putString("BitTorrentAllowed", "true");
        assertEquals(0, monitor.inspect(handshake));
        assertEquals(2, settings.getInt("NotApprovedSourceCounter", 0));
    }

    /** Records a flow of about the given size from 10.8.0.2 to PEER and lets the next scan run. */
    private void flowOf(int megabytes) {
        // 16 packets of 65,536 bytes make 1 MiB, and the extra packet pushes the flow just past
        // the mark. For example, 120 gives 1921 packets, which is 120 MiB plus 64 KiB.
        byte[] big = packet(TCP, PEER, 443, "", 65536);
        for (int i = 0; i < megabytes * 16 + 1; i++)
            monitor.recordPacket(big);
        // Zeroing lastCheck makes scanFlows treat its interval as elapsed, so the scan runs now
        // instead of being skipped.
        ReflectionHelpers.setField(monitor, "lastCheck", 0L);
        monitor.scanFlows();
    }

    @Test
    public void largeFlowsAreCheckedWithTheServer() throws Exception {
        server.approvedSources.add("10.8.0.2");
        flowOf(120);
        // An approved 120 MB flow is only reported in the 100 to 250 MB size band and ends
        // nothing, so there is no current violation.
        await(() -> VpnUtility.getDiagnostics().contains("TrafficThreshold-100-250MB: 10.8.0.2"));
        assertNull(monitor.getCurrent());

        server.approvedSources.clear();
        // A new monitor, so the 120 MB already counted does not add to the next flow.
        monitor = new TrafficMonitor(context, settings, new SupportService(context, settings, new ConnectionManager(settings)));
        // A 60 MB flow from an address the server no longer approves becomes the current
        // violation, naming its source and raising the counter to 1.
        flowOf(60);
        await(() -> monitor.getCurrent() != null);
        assertEquals("NotApprovedSource", monitor.getCurrent().reason);
        assertEquals("10.8.0.2", monitor.getCurrent().sourceAddress);
        assertEquals(1, settings.getInt("NotApprovedSourceCounter", 0));
    }

    @Test
    public void aResetMonitorScansEveryFlowAgain() throws Exception {
        // After reset, eight small flows to other addresses are recorded ahead of the large flow,
        // and the large one must still be found and reported.
        monitor.reset();
        for (int i = 1; i <= 8; i++)
            monitor.recordPacket(packet(TCP, new int[]{192, 0, 2, i}, 443, "", 100));
        flowOf(60);
        await(() -> monitor.getCurrent() != null);
        assertEquals("NotApprovedSource", monitor.getCurrent().reason);
    }

    @Test
    public void aClearedResolverLooksTheAppsUpAgain() throws Exception {
        // The Robolectric pid is set to this JVM's pid, and a package is installed whose uid is
        // this process's Unix uid. The loopback connection opened below therefore belongs to
        // com.example.owner's uid.
        org.robolectric.shadows.ShadowProcess.setPid((int) ProcessHandle.current().pid());
        android.content.pm.PackageInfo owner = new android.content.pm.PackageInfo();
        owner.packageName = "com.example.owner";
        owner.applicationInfo = new android.content.pm.ApplicationInfo();
        owner.applicationInfo.packageName = owner.packageName;
        owner.applicationInfo.uid = (int) new com.sun.security.auth.module.UnixSystem().getUid();
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).installPackage(owner);
        ConnectionResolver resolver = new ConnectionResolver(context);
        try (java.net.ServerSocket listener = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
             java.net.Socket client = new java.net.Socket("127.0.0.1", listener.getLocalPort())) {
            assertEquals("com.example.owner", resolver.findApplication("127.0.0.1", "127.0.0.1").packageName);
            // After clear, the same lookup must resolve the owner again rather than return
            // nothing.
            resolver.clear();
            assertEquals("com.example.owner", resolver.findApplication("127.0.0.1", "127.0.0.1").packageName);
        }
    }
}

/*
 * Watches packets for BitTorrent traffic and tracks byte totals per address pair, reporting both
 * through VpnUtility.sendEvent. inspect classifies one IPv4 packet using header fields and keyword
 * searches, and recordPacket adds each packet to a flow keyed by source and destination IP.
 * scanFlows checks every flow on a background thread, at most once per 90 seconds. Flows above 50
 * MB get their owning app resolved through ConnectionResolver, an approval verdict from
 * SupportService, and one alert per size band. A not-approved flow becomes current, which stops
 * the scan; reset clears the flows and caches and stops any running scan.
 */
package net.weltarix.vpn.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.weltarix.vpn.client.SupportService;
import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;

public class TrafficMonitor {

    private final String tag = "TrafficMonitor";

    private Context context = null;

    private ConnectionResolver connectionResolver = null;

    /**
     * The first flow found not approved; it is set from the scan thread, read through getCurrent,
     * and null until then or after reset.
     */
    private FlowRecord current = null;

    private SettingManager settings = null;

    private SupportService checker = null;

    /**
     * Set by reset to end a running scan early; each new scan clears it.
     */
    private boolean stopped = false;

    /**
     * Milliseconds of the last started scan; starting at construction time means the first scan
     * comes at least 90 seconds later.
     */
    private long lastCheck = 0;

    private long intervalSeconds = 90; // seconds

    /**
     * A concurrent map, because the scan thread iterates and writes it while recordPacket adds to
     * it; its iterators do not throw on concurrent change.
     */
    private Map<String, FlowRecord> flows = new ConcurrentHashMap<>();

    /**
     * Limits the BitTorrent alert to one per instance; reset does not clear it.
     */
    boolean alerted = false;

    // Public

    public TrafficMonitor(Context context, SettingManager settings, SupportService checker) {

        stopped = false;

        this.context = context;
        this.connectionResolver = new ConnectionResolver(context);
        this.settings = settings;
        this.checker = checker;
        lastCheck = (new Date()).getTime();

        current = null;
    }

    /**
     * Setting lastCheck to 0 lets the next scanFlows call scan at once.
     */
    public void reset() {

        stopped = true;
        lastCheck = 0;

        if (flows != null)
            flows.clear();

        if (connectionResolver != null)
            connectionResolver.clear();

        current = null;
    }

    /**
     * Returns 0 for ordinary packets, 2 for torrent-related traffic and 1 for a BitTorrent packet;
     * 1 wins when both flags are set. Non-IPv4 packets, packets under 20 bytes and any exception
     * give 0.
     */
    public int inspect(byte[] packet) {

        boolean isBtPacket = false;
        boolean isTorrentRelatedPacket = false;
        boolean isTorrentPacket = false;


        try {

            if (packet.length >= 20) {

                int ver = ipVersion(packet[0]);

                if (ver != 4) // TODO: if IP6
                    return 0;

                // The low nibble of the first byte counts 32-bit words, so 0x45 gives a 20-byte
                // header, and the ports are read right after it.
                int headerSize = ipHeaderLength(packet[0]);

                String srcAddress = readIp(packet, 12);
                String destAddress = readIp(packet, 16);
                String protocol = readProtocol(packet, 9);

                // For TCP and UDP, the two bytes after the IP header are the source port and the
                // next two the destination port. If the packet ends before them, the index
                // exception is caught and the packet counts as 0.
                if (!protocol.equals("OTHER")) { // TCP or UDP

                    String srcPort = readPort(packet, headerSize);
                    String destPort = readPort(packet, headerSize + 2);
                    srcAddress = srcAddress + ":" + srcPort;
                    destAddress = destAddress + ":" + destPort;
                }

                // Packets to this one fixed DNS endpoint are judged only by whether they mention
                // "torrent"; without it the method returns 0 at once and skips every other check.
                if (destAddress.equalsIgnoreCase("8.8.8.8:53")) {

                    // check if the byte array contains the word "torrent"
                    if (!VpnUtility.byteArrayContainsString(packet, "torrent"))
                        return 0;

                    isTorrentRelatedPacket = true;
                }

                // BitTorrent handshake: 0x13 followed by "BitTorrent protocol"
                if (!isTorrentRelatedPacket && (packet.length >= 108))
                    isBtPacket = VpnUtility.byteArrayContainsBytes(packet, new byte[]{0x13, 0x42, 0x69, 0x74, 0x54, 0x6f, 0x72, 0x72, 0x65, 0x6e, 0x74, 0x20, 0x70, 0x72, 0x6f, 0x74, 0x6f, 0x63, 0x6f, 0x6c});

                // These keyword checks run only when nothing has matched yet and the packet
                // contains "hash". With "peer" present, "info_hash" plus either "peer_id" or
                // "get_peers" marks BitTorrent, and anything else marks related traffic. Without
                // "peer", both "infohash" and "port" are needed to mark related traffic.
                if (!isTorrentRelatedPacket && !isBtPacket &&
                        VpnUtility.byteArrayContainsString(packet, "hash")) {

                    if (VpnUtility.byteArrayContainsString(packet, "peer")) {

                        if (VpnUtility.byteArrayContainsString(packet, "info_hash")
                                && (VpnUtility.byteArrayContainsString(packet, "peer_id") || VpnUtility.byteArrayContainsString(packet, "get_peers"))) {
                            isBtPacket = true;
                        } else {
                            isTorrentRelatedPacket = true;
                        }

                    } else {

                        if (VpnUtility.byteArrayContainsString(packet, "infohash")
                                && VpnUtility.byteArrayContainsString(packet, "port")) {
                            isTorrentRelatedPacket = true;
                        }
                    }
                }

                isTorrentPacket = (isTorrentRelatedPacket || isBtPacket);

                // Logs the whole payload, lower-cased, and only on debug devices.
                if (isTorrentPacket && VpnUtility.isDebugDevice()) {

                    String packetAsString = new String(packet);
                    packetAsString = packetAsString.toLowerCase();
                    VpnUtility.logDebug(tag, srcAddress + " -> " + destAddress + " (" + protocol + ") " + String.valueOf(ver) + " - " + String.valueOf(headerSize) + " - " + String.valueOf(packet.length) + " - " + packetAsString);
                }
            }

            // With no settings the flag is kept, so the packet returns 1 without counting or
            // alerting.
            if (isBtPacket) {

                if (settings != null) {

                    boolean btAllowed = settings.getBoolean("BitTorrentAllowed", false);

                    // A disallowed packet increments the not-approved counter; an allowed one has
                    // its flags cleared, so the method returns 0.
                    if (!btAllowed) {

                        int counter = settings.getInt("NotApprovedSourceCounter", 0);
                        counter++;
                        settings.putString("NotApprovedSourceCounter", String.valueOf(counter));
                    } else {
                        isTorrentRelatedPacket = false;
                        isBtPacket = false;
                    }

                    // The alert goes out on the first BitTorrent packet whether or not BitTorrent
                    // is allowed, with the country code and packet length in its source text.
                    if (!alerted){ // alert only once
                        alerted = true;

                        sendAlert("BitTorrentProtocol-" + VpnUtility.getCountryCode(this.context)  + "-" + String.valueOf(packet.length), "NotApprovedSource");
                    }
                }
            }

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
            isTorrentRelatedPacket = false;
            isBtPacket = false;
        }

        int result = 0;

        if (isTorrentRelatedPacket)
            result = 2;

        if (isBtPacket)
            result = 1;

        return result;
    }

    /**
     * Flows are keyed by IP addresses only, so all ports between two hosts share one record;
     * errors are logged and the packet is skipped.
     */
    public void recordPacket(byte[] packet) {

        try {

            String srcAddress = readIp(packet, 12);
            String destAddress = readIp(packet, 16);
            String key = srcAddress + "-" + destAddress;
            FlowRecord flow;

            // Past 2000 flows, those without a resolved app are dropped. In this class only
            // checkThreshold assigns appInfo, and only to flows over 50 MB.
            if (flows.size() > 2000) {

                Iterator<Map.Entry<String, FlowRecord>> it = flows.entrySet().iterator();

                while (it.hasNext()) {

                    Map.Entry<String, FlowRecord> pair = it.next();

                    if (pair.getValue().appInfo == null) // cleanup: remove entries with no resolved app
                        it.remove();
                }

            }

            // A new flow starts at one packet; packets of 1500 and 60 bytes leave packetCount 2
            // and byteCount 1560.
            if (flows.containsKey(key)) {

                flow = flows.get(key);
                flow.packetCount++;
                flow.byteCount = flow.byteCount + packet.length;
            } else {
                flow = new FlowRecord(srcAddress, destAddress);
                flow.packetCount = 1;
                flow.byteCount = packet.length;
            }

            flows.put(key, flow);

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    public void scanFlows() {

        try {

            // With intervalSeconds 90, a scan starts only after more than 90000 ms since the
            // previous one. Updating lastCheck before starting the thread makes later calls in
            // that window return at once.
            if ((new Date()).getTime() - lastCheck > (intervalSeconds * 1000)) {

                lastCheck = (new Date()).getTime();
                stopped = false;

                new Thread() {

                    public void run() {

                        try {

                            Iterator<Map.Entry<String, FlowRecord>> it = flows.entrySet().iterator();

                            while (it.hasNext()) {

                                Map.Entry<String, FlowRecord> pair = it.next();
                                FlowRecord flow = pair.getValue();
                                flow = checkThreshold(flow);
                                flows.put(pair.getKey(), flow);

                                // Because current stays set after the first not-approved flow,
                                // every later scan stops after its first entry until reset clears
                                // it.
                                if ((current != null) || stopped) // stop once a flow is flagged or monitoring stopped
                                    break;
                            }

                        } catch (Exception ex) {
                            VpnUtility.getExceptionMessage(ex);
                        }
                    }
                }.start();
            }

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    public FlowRecord getCurrent() {return current;}

    // Private

    private String readIp(byte[] buffer, int offset) {

        String ip = "";

        if (buffer.length - offset >= 4) { // IPv4 address

            int intVal = ((((buffer[offset++] & 0xFF) << 8 |
                            (buffer[offset++] & 0xFF)) << 8 |
                            (buffer[offset++] & 0xFF)) << 8) |
                            (buffer[offset++] & 0xFF);

            int[] addressBytes = new int[4];

            addressBytes[0] = intVal & 0x000000ff;
            addressBytes[1] = intVal & 0x0000ff00;
            addressBytes[1] = addressBytes[1] >> 8;
            addressBytes[2] = intVal & 0x00ff0000;
            addressBytes[2] = addressBytes[2] >> 16;
            addressBytes[3] = intVal & 0xff000000;
            // The final mask drops the sign bits that the arithmetic shift copies down when the
            // top octet is 128 or more.
            addressBytes[3] = (addressBytes[3] >> 24) & 0xff;

            ip = String.valueOf(addressBytes[3]) + "." + String.valueOf(addressBytes[2]) + "." + String.valueOf(addressBytes[1]) + "." + String.valueOf(addressBytes[0]);
        }

        return ip;
    }

    private String readPort(byte[] buffer, int offset) {

        // Reads an unsigned big-endian 16-bit value, so bytes 0x01 and 0xBB give 443.
        return String.valueOf((buffer[offset] & 0xFF) << 8 | (buffer[offset + 1] & 0xFF));

    }

    private String readProtocol(byte[] buffer, int offset) {

        String protocol = "OTHER"; // TODO: support IP6

        // IP protocol numbers 6 and 17 mark TCP and UDP; anything else is "OTHER" and gets no
        // ports.
        if (buffer[offset] == 0x6)
            protocol = "TCP";
        if (buffer[offset] == 0x11)
            protocol = "UDP";

        return protocol;
    }

    private int ipHeaderLength(byte firstByte) {

        return 4 * (firstByte & 0x0f);
    }

    private int ipVersion(byte firstByte) {

        // Shifting a signed byte gives a negative value when its top bit is set, which inspect
        // treats like any version other than 4.
        return firstByte >> 4;
    }

    /**
     * Passes the flow's destination as the local address and its source as the remote one. It logs
     * the owning process name on success and returns null when nothing is found or the lookup
     * fails.
     */
    private ApplicationInfo resolveApp(FlowRecord flow) {

        ApplicationInfo app = null;

        try {

            if (connectionResolver != null) {

                app = connectionResolver.findApplication(flow.destAddress, flow.sourceAddress);

                if (app != null)
                    VpnUtility.logDebug(tag, flow.sourceAddress + "->" + flow.destAddress + " " + app.processName);
            }

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }

        return app;
    }

    /**
     * Flows between 50 and 100 MB get the app and approval steps but no band alert.
     */
    private FlowRecord checkThreshold(FlowRecord flow) {

        try {

            long oneMb = 1048576;
            String source = "";

            if (flow.byteCount > oneMb * 50) { // monitor 50 MB and above only

                // A failed resolution leaves appInfo null, so each later scan tries again.
                if (flow.appInfo == null)
                    flow.appInfo = resolveApp(flow);

                // Answers other than "Approved" or "NotApproved" leave approval at 0, so the next
                // scan asks the checker again.
                if (flow.approval == 0) {

                    if (flow.appInfo != null) {

                        source = flow.appInfo.processName;

                        if ((source == null) || (source.length() == 0))
                            source = flow.appInfo.name;

                    } else {
                        source = flow.sourceAddress;
                    }

                    String result = checker.getTrafficSourceApprovalState(source);

                    if (result.equalsIgnoreCase("Approved"))
                        flow.approval = 1;
                    else if (result.equalsIgnoreCase("NotApproved"))
                        flow.approval = 2;
                }

                // A not-approved flow counts, alerts and becomes current each time it is checked,
                // and it skips the size bands.
                if (flow.approval == 2) {

                    int counter = settings.getInt("NotApprovedSourceCounter", 0);
                    counter++;
                    settings.putString("NotApprovedSourceCounter", String.valueOf(counter));

                    flow.reason = "NotApprovedSource";
                    current = flow;

                    alertThreshold(flow, flow.reason);

                } else if (flow.byteCount > oneMb * 4000) {

                    // Only the highest band the total exceeds is tested. A flow that grows from 60
                    // MB to 1100 MB between scans alerts "1000-2000MB" and never gets the lower
                    // band alerts.
                    if (!flow.reached4000Mb) {
                        flow.reached4000Mb = true;

                        alertThreshold(flow, "OVER-4000MB");
                    }
                } else if (flow.byteCount > oneMb * 2000) {

                    if (!flow.reached2000Mb) {
                        flow.reached2000Mb = true;

                        alertThreshold(flow, "2000-4000MB");
                    }
                } else if (flow.byteCount > oneMb * 1000) {

                    if (!flow.reached1000Mb) {
                        flow.reached1000Mb = true;

                        alertThreshold(flow, "1000-2000MB");
                    }
                } else if (flow.byteCount > oneMb * 500) {

                    if (!flow.reached500Mb) {
                        flow.reached500Mb = true;

                        alertThreshold(flow, "500-1000MB");
                    }
                } else if (flow.byteCount > oneMb * 250) {

                    if (!flow.reached250Mb) {
                        flow.reached250Mb = true;

                        alertThreshold(flow, "250-500MB");
                    }
                } else if (flow.byteCount > oneMb * 100) {

                    if (!flow.reached100Mb) {
                        flow.reached100Mb = true;

                        alertThreshold(flow, "100-250MB");
                    }
                }
            }

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }

        return flow;
    }

    /**
     * Names the source by process name, falling back to the app's name, or by the flow's source IP
     * when no app was resolved. It then sends a "TrafficThreshold-" event with the reason
     * appended.
     */
    private void alertThreshold(FlowRecord flow, String reason) {

        try {
            String source = "";
            if (flow.appInfo != null) {

                source = flow.appInfo.processName;

                if ((source == null) || (source.length() == 0))
                    source = flow.appInfo.name;

            } else {
                source = flow.sourceAddress;
            }

            VpnUtility.sendEvent(context, "TrafficThreshold-" + reason, source);

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }

    /**
     * Uses the same event name scheme as alertThreshold, but with source text supplied by the
     * caller.
     */
    private void sendAlert(String source, String reason) {

        try {

            VpnUtility.sendEvent(this.context, "TrafficThreshold-" + reason, source);

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }
    }
}

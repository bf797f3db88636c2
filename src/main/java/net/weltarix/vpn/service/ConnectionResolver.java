/*
 * Maps a pair of IP addresses to the installed application that owns the matching socket.
 * findApplication searches a cached list of entries parsed from the kernel's per-protocol
 * connection tables under /proc. When nothing matches, it reloads those tables once and searches
 * again. The UID on each parsed line is resolved to an ApplicationInfo through a list of installed
 * applications that is fetched on first use and then cached. clear drops both caches, so the next
 * lookup reads everything afresh.
 */
package net.weltarix.vpn.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import net.weltarix.vpn.service2.VpnUtility;

public class ConnectionResolver {

    private Context context = null;

    /**
     * Installed applications, fetched on the first UID lookup and reused until clear sets this
     * back to null.
     */
    private List<ApplicationInfo> apps = null;

    /**
     * Accumulated table entries; while the list is small, reloads append to it rather than replace
     * it, so it can hold the same connection more than once.
     */
    private ArrayList<ConnectionEntry> connections = new ArrayList<>();

    /**
     * One parsed table line: addresses are dotted IPv4 strings or sentinel values, ports are
     * decimal strings, and appInfo is null when no installed app has the UID.
     */
    class ConnectionEntry {

        ApplicationInfo appInfo;
        String protocol;
        String localIp;
        String localPort;
        String remoteIp;
        String remotePort;
        String uid;
    }

    public ConnectionResolver(Context context) {

        this.context = context;
    }

    public void clear() {

        apps = null;

        if (connections != null)
            connections.clear();
    }

    public ApplicationInfo findApplication(String localIp, String remoteIp) {

        ApplicationInfo app = null;

        ConnectionEntry entry = findConnection(localIp, remoteIp, connections);

        // A miss triggers one reload of all four tables. Below 2000 entries the fresh rows are
        // appended to the cache; at 2000 or more they replace it, which keeps the cache from
        // growing without bound.
        if (entry == null) { // refresh

            if (connections.size() < 2000)
                connections.addAll(loadConnections());
            else
                connections = loadConnections();

            // search again after reloading the connection tables
            entry = findConnection(localIp, remoteIp, connections);
        }

        // Null is returned when nothing matches even after the reload, or when the matching
        // entry's UID has no installed app.
        if (entry != null)
            app = entry.appInfo;

        return app;
    }

    /**
     * The tables are read in a fixed order, so a lookup searches IPv4 TCP rows before UDP and IPv6
     * rows.
     */
    private ArrayList<ConnectionEntry> loadConnections() {

        ArrayList<ConnectionEntry> c = new ArrayList<>();

        c = readProcNet("tcp", c);
        c = readProcNet("udp", c);
        c = readProcNet("tcp6", c);
        c = readProcNet("udp6", c);

        return c;
    }

    /**
     * Matches on addresses only, ignoring ports and protocol, and returns the first hit.
     * String.valueOf turns a null argument into the text "null", which no parsed address equals,
     * so a null argument never matches.
     */
    private ConnectionEntry findConnection(String localIp, String remoteIp, ArrayList<ConnectionEntry> c) {

        ConnectionEntry entry = null;

        for (ConnectionEntry e : c) {

            if (e.localIp.equalsIgnoreCase(String.valueOf(localIp))
                    && e.remoteIp.equalsIgnoreCase(String.valueOf(remoteIp))) {
                entry = e;
                break;
            }
        }
        return entry;
    }

    /**
     * Appends every parsed line to c and returns that same list; if the file cannot be opened or
     * read, the error is logged and the rows added before it are kept.
     */
    private ArrayList<ConnectionEntry> readProcNet(String protocol, ArrayList<ConnectionEntry> c) {

        try {

            int processId = android.os.Process.myPid();
            BufferedReader reader = new BufferedReader(new FileReader("/proc/" + processId + "/net/" + protocol));
            String line;

            while ((line = reader.readLine()) != null) {

                ConnectionEntry entry = parseLine(line, protocol);
                if (entry != null)
                    c.add(entry);
            }

            reader.close();

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }

        return c;
    }

    private ConnectionEntry parseLine(String line, String protocol) {

        ConnectionEntry entry = null;

        // Table names ending in "6" hold IPv6 addresses, so "tcp6" becomes protocol "TCP" with
        // ipv4 false.
        boolean ipv4 = !protocol.endsWith("6");

        protocol = protocol.replace("6", "").toUpperCase();

        // Splits on runs of whitespace into at most 10 fields. fields[1] and fields[2] are hex
        // address:port pairs, fields[7] is the owning UID, and the rest of the line lands in the
        // last field.
        String[] fields = line.trim().split("\\s+", 10);

        // The header row starts with "sl" and yields no entry.
        if (!fields[0].equals("sl")) {

            entry = new ConnectionEntry();

            String[] local = fields[1].split(":", 2);
            String[] remote = fields[2].split(":", 2);

            entry.localIp = (ipv4 ? parseIpv4Hex(local[0]) : parseIpv6Hex(local[0]));
            entry.localPort = String.valueOf(parseHexInt(local[1]));
            entry.remoteIp = (ipv4 ? parseIpv4Hex(remote[0]) : parseIpv6Hex(remote[0]));
            entry.remotePort = String.valueOf(parseHexInt(remote[1]));
            entry.uid = fields[7];
            entry.protocol = protocol;

            entry.appInfo = findAppByUid(entry.uid);
        }

        return entry;
    }

    private final String parseIpv4Hex(String hex) {

        String resVal = "-1.-1.-1.-1";

        try {

            long numVal = Long.parseLong(hex, 16);
            long swapped = (numVal >>> 24 | numVal << 24 | (numVal << 8) & 0x00FF0000 | (numVal >> 8) & 0x0000FF00);
            long octet1 = swapped >> 24 & 0xFF;
            long octet2 = swapped >> 16 & 0xFF;
            long octet3 = swapped >> 8 & 0xFF;
            long octet4 = swapped & 0xFF;

            resVal = String.valueOf(octet1) + "." + String.valueOf(octet2) + "." + String.valueOf(octet3) + "." + String.valueOf(octet4);
        } catch (Exception ex) {
            // do nothing
        }

        return resVal;
    }

    /**
     * Only IPv4-mapped IPv6 addresses are decoded. Splitting on the fixed mapped prefix leaves the
     * final 32-bit group in parts[1], which is byte-swapped as in parseIpv4Hex. Other IPv6
     * addresses yield "-2.-2.-2.-2" and parse failures yield "-1.-1.-1.-1"; neither equals a real
     * dotted address.
     */
    private final String parseIpv6Hex(String hex) {

        String resVal = "-1.-1.-1.-1";

        try {

            String[] parts = hex.split("0000000000000000FFFF0000");

            if (parts.length == 2) {

                long numVal = Long.parseLong(parts[1], 16);
                long swapped = (numVal >>> 24 | numVal << 24 | (numVal << 8) & 0x00FF0000 | (numVal >> 8) & 0x0000FF00);
                long octet1 = swapped >> 24 & 0xFF;
                long octet2 = swapped >> 16 & 0xFF;
                long octet3 = swapped >> 8 & 0xFF;
                long octet4 = swapped & 0xFF;

                resVal = String.valueOf(octet1) + "." + String.valueOf(octet2) + "." + String.valueOf(octet3) + "." + String.valueOf(octet4);
            } else {  // not an IPv4-mapped address
                resVal = "-2.-2.-2.-2";
            }

        } catch (Exception ex) {
            // do nothing
        }

        return resVal;
    }

    /**
     * Ports are hex, so "0050" gives 80; unparseable text gives -1.
     */
    private final int parseHexInt(String valueString) {

        int resVal = -1;

        try {

            resVal = Integer.parseInt(valueString, 16);
        } catch (Exception ex) {
            // do nothing
        }

        return resVal;

    }

    /**
     * Returns the first installed app whose uid equals the parsed value, or null. A non-numeric
     * uid or a package manager error is logged and also gives null.
     */
    private ApplicationInfo findAppByUid(String uid) {

        ApplicationInfo app = null;
        int appUid;

        try {

            appUid = Integer.parseInt(uid);

            if (apps == null)
                apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo info : apps) {

                if (info.uid == appUid) {
                    app = info;
                    break;
                }
            }

        } catch (Exception ex) {
            VpnUtility.getExceptionMessage(ex);
        }

        return app;
    }
}

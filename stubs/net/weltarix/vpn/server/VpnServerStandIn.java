package net.weltarix.vpn.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import net.weltarix.vpn.service2.VpnUtility;

/**
 * Stand-in for the VPN provider's servers, which can't be had here: a config endpoint over HTTP
 * and a tunnel endpoint over UDP and TCP on one port, speaking what SupportService, VpnManager
 * and VpnTunnel send and expect. It answers ICMP echo requests that come through the tunnel; it
 * forwards nothing to the Internet.
 *
 * <p>Start it by hand with {@link #main}; tests start it on 127.0.0.1.
 */
public class VpnServerStandIn {

    /** Length of the session key that prefixes each control message from the client. */
    private static final int CLIENT_KEY_LENGTH = 5;

    private static final String TABLE_KEY = "K3yV@lues";

    private final SecureRandom random = new SecureRandom();
    private final String address;
    private final String location;
    private final HttpServer http;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final Map<Object, Session> sessions = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    /** Shared password of the config endpoint; a new install starts with "". */
    public volatile String configPassword = "";
    /** The password the config endpoint issues and LOGIN must bring. */
    public volatile String vpnPassword = VpnUtility.randomAlphanumeric(12);
    /** Sessions at once; a LOGIN beyond them gets FULL. */
    public volatile int capacity = 10;
    /** Settings sent with every config answer, such as allowedToConnect; they override the above. */
    public final JSONObject settings = new JSONObject();
    /** Traffic sources that /checkApproval approves, in lower case. */
    public final Set<String> approvedSources = Collections.synchronizedSet(new HashSet<String>());
    /** What the server handled, in order: CONFIG, TEST, LOGIN, INVALIDLOGIN, FULL, PING, LOGOUT, ECHO. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public VpnServerStandIn(String address, String location, int configPort, int vpnPort) throws IOException {
        this.address = address;
        this.location = location;
        InetAddress host = InetAddress.getByName(address);

        tcp = new ServerSocket(vpnPort, 50, host);
        udp = new DatagramSocket(new InetSocketAddress(host, tcp.getLocalPort()));
        http = HttpServer.create(new InetSocketAddress(host, configPort), 0);
        http.createContext("/", this::handleHttp);
        http.start();

        startThread("udp", this::serveUdp);
        startThread("tcp", this::serveTcp);
    }

    public int getConfigPort() {
        return http.getAddress().getPort();
    }

    public int getVpnPort() {
        return tcp.getLocalPort();
    }

    public int getSessionCount() {
        return sessions.size();
    }

    /** The server list this server hands out: itself. */
    public String serverListJson() {
        JSONObject entry = new JSONObject();
        try {
            entry.put("address", address);
            entry.put("location", location);
            entry.put("vpnPort", getVpnPort());
            entry.put("configPort", getConfigPort());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new JSONArray().put(entry).toString();
    }

    public void stop() {
        running = false;
        http.stop(0);
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    private void startThread(String name, Runnable body) {
        Thread thread = new Thread(body, "VpnServerStandIn-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    // Config endpoint

    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = readAll(exchange.getRequestBody());
        int status = 200;
        String answer;

        try {
            if (path.equals("/testMessage")) {
                events.add("TEST");
                answer = body;
            } else if (path.equals("/checkApproval")) {
                String request = VpnUtility.decryptString(configPassword, body);
                if (request.length() == 0) {
                    status = 403;
                    answer = "";
                } else {
                    String source = new JSONObject(request).getString("source");
                    answer = VpnUtility.encryptString(configPassword, approvedSources.contains(source) ? "1" : "0");
                }
            } else {
                String segment = path.replace("/", "");
                String deviceInfo = VpnUtility.decryptString(configPassword + segment, body);
                if (segment.length() == 0 || deviceInfo.length() == 0) {
                    status = 403;
                    answer = "";
                } else {
                    new JSONObject(deviceInfo);
                    JSONObject config = new JSONObject();
                    config.put("vpnPassword", vpnPassword);
                    config.put("serverList", serverListJson());
                    for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        config.put(key, settings.get(key));
                    }
                    events.add("CONFIG");
                    answer = VpnUtility.encryptString(configPassword + segment, config.toString());
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e);
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    // Tunnel endpoint

    private interface Sender {
        void send(byte[] frame) throws IOException;
    }

    private static class Session {
        final Sender sender;
        String clientKey = "";
        byte[] table = null;
        byte[] reverse = null;
        boolean loggedIn = false;

        Session(Sender sender) {
            this.sender = sender;
        }
    }

    private void serveUdp() {
        byte[] buffer = new byte[65536];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                final SocketAddress client = packet.getSocketAddress();
                Session session = sessions.get(client);
                if (session == null) {
                    session = new Session(frame -> udp.send(new DatagramPacket(frame, frame.length, client)));
                }
                byte[] payload = decode(buffer, packet.getLength(), session);
                if (payload != null)
                    handle(client, session, payload);
            } catch (IOException e) {
                if (running)
                    System.err.println("VpnServerStandIn udp: " + e);
            }
        }
    }

    private void serveTcp() {
        while (running) {
            try {
                final Socket socket = tcp.accept();
                startThread("tcp-client", () -> serveTcpClient(socket));
            } catch (IOException e) {
                if (running)
                    System.err.println("VpnServerStandIn tcp: " + e);
            }
        }
    }

    private void serveTcpClient(Socket socket) {
        try (Socket s = socket) {
            final OutputStream out = s.getOutputStream();
            Session session = new Session(frame -> {
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
            });
            InputStream in = s.getInputStream();
            byte[] pending = new byte[0];
            byte[] chunk = new byte[65536];
            int n;
            while (running && (n = in.read(chunk)) > 0) {
                pending = VpnUtility.concatBytes(pending, 0, pending.length, chunk, 0, n);
                int length;
                while ((length = frameLength(pending)) > 0) {
                    byte[] payload = decode(pending, length, session);
                    pending = VpnUtility.copyRange(pending, length, pending.length - length);
                    if (payload != null)
                        handle(s, session, payload);
                }
            }
        } catch (IOException e) {
            System.err.println("VpnServerStandIn tcp client: " + e);
        } finally {
            sessions.remove(socket);
        }
    }

    /** Length of the first whole frame in the buffer, 0 when it is not complete yet. */
    private static int frameLength(byte[] buffer) {
        if (buffer.length < 3 || buffer.length < buffer[2] + 3)
            return 0;
        int headerSize = buffer[2];
        int size = ((buffer[headerSize + 1] & 0xff) << 8) | (buffer[headerSize + 2] & 0xff);
        return buffer.length >= headerSize + 3 + size ? headerSize + 3 + size : 0;
    }

    /**
     * Undoes VpnTunnel's framing; null for a frame with a bad header. A control message (first
     * byte 0) is not substituted; data bytes go back through the session's reversed table.
     */
    private static byte[] decode(byte[] frame, int length, Session session) {
        byte x = frame[0];
        byte y = frame[1];
        int headerSize = frame[2];
        if (headerSize < 5 || headerSize > 10 || length < headerSize + 3 || frame[headerSize] != (byte) (x + y))
            return null;
        int size = ((frame[headerSize + 1] & 0xff) << 8) | (frame[headerSize + 2] & 0xff);
        byte[] payload = new byte[Math.min(size, length - headerSize - 3)];
        boolean plain = false;
        for (int i = 0; i < payload.length; i++) {
            int value = (frame[headerSize + 3 + i] ^ (i % 2 == 0 ? x : y) ^ 0xde) & 0xff;
            if (i == 0)
                plain = value == 0;
            if (!plain) {
                if (session.reverse == null)
                    return null;
                value = session.reverse[value] & 0xff;
            }
            payload[i] = (byte) value;
        }
        return payload;
    }

    /** VpnTunnel's framing, for the way back to the client. */
    private byte[] encode(byte[] payload, Session session) {
        int x = random.nextInt(100) + 10;
        int y = random.nextInt(100) + 10;
        int headerSize = random.nextInt(5) + 5;
        byte[] frame = new byte[headerSize + 3 + payload.length];
        frame[0] = (byte) x;
        frame[1] = (byte) y;
        frame[2] = (byte) headerSize;
        for (int i = 3; i < headerSize; i++)
            frame[i] = (byte) (random.nextInt(100) + 10);
        frame[headerSize] = (byte) (x + y);
        frame[headerSize + 1] = (byte) (payload.length >> 8);
        frame[headerSize + 2] = (byte) payload.length;
        boolean plain = payload.length > 0 && payload[0] == 0;
        for (int i = 0; i < payload.length; i++) {
            int value = payload[i] & 0xff;
            if (!plain)
                value = session.table[value] & 0xff;
            frame[headerSize + 3 + i] = (byte) (value ^ 0xde ^ (i % 2 == 0 ? x : y));
        }
        return frame;
    }

    private void handle(Object client, Session session, byte[] payload) throws IOException {
        if (payload.length > 0 && payload[0] == 0) {
            handleControl(client, session, new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8).trim());
        } else if (session.loggedIn) {
            byte[] reply = echoReply(payload);
            if (reply != null) {
                events.add("ECHO");
                session.sender.send(encode(reply, session));
            }
        }
    }

    private void handleControl(Object client, Session session, String text) throws IOException {
        try {
            String clientKey = text.substring(0, CLIENT_KEY_LENGTH);
            JSONObject message = new JSONObject(VpnUtility.decryptString(clientKey, text.substring(CLIENT_KEY_LENGTH)));
            session.clientKey = clientKey;
            String key = message.getString("key");

            if (key.equals("LOGIN")) {
                if (!message.getString("password").equals(vpnPassword)) {
                    events.add("INVALIDLOGIN");
                    reply(session, new JSONObject().put("key", "INVALIDLOGIN"));
                } else if (!sessions.containsKey(client) && sessions.size() >= capacity) {
                    events.add("FULL");
                    reply(session, new JSONObject().put("key", "FULL"));
                } else {
                    session.table = VpnUtility.decryptBytes(TABLE_KEY, message.getString("secret"));
                    session.reverse = new byte[256];
                    for (int i = 0; i < 256; i++)
                        session.reverse[session.table[i] & 0xff] = (byte) i;
                    session.loggedIn = true;
                    if (sessions.put(client, session) == null)
                        events.add("LOGIN");
                    reply(session, new JSONObject().put("key", "CONFIG").put("address", "10.8.0.2,32")
                            .put("route", "0.0.0.0,0").put("mtu", "1400"));
                }
            } else if (key.equals("PING")) {
                events.add("PING");
                reply(session, new JSONObject().put("key", "OK"));
            } else if (key.equals("LOGOUT")) {
                if (sessions.remove(client) != null)
                    events.add("LOGOUT");
            }
        } catch (Exception e) {
            System.err.println("VpnServerStandIn: bad control message: " + e);
        }
    }

    private void reply(Session session, JSONObject message) throws IOException {
        String text = VpnUtility.encryptString(session.clientKey, message.toString());
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[body.length + 1];
        System.arraycopy(body, 0, payload, 1, body.length);
        session.sender.send(encode(payload, session));
    }

    /** The echo reply to an IPv4 ICMP echo request, null for any other packet. */
    static byte[] echoReply(byte[] packet) {
        if (packet.length < 28 || (packet[0] >> 4) != 4 || packet[9] != 1)
            return null;
        int headerLength = (packet[0] & 0x0f) * 4;
        if (packet.length < headerLength + 8 || packet[headerLength] != 8)
            return null;

        byte[] reply = packet.clone();
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[headerLength] = 0;
        setChecksum(reply, 10, 0, headerLength);
        setChecksum(reply, headerLength + 2, headerLength, reply.length - headerLength);
        return reply;
    }

    private static void setChecksum(byte[] data, int at, int offset, int length) {
        data[at] = 0;
        data[at + 1] = 0;
        long sum = 0;
        for (int i = 0; i < length; i += 2)
            sum += ((data[offset + i] & 0xff) << 8) | (i + 1 < length ? data[offset + i + 1] & 0xff : 0);
        while ((sum >> 16) != 0)
            sum = (sum & 0xffff) + (sum >> 16);
        data[at] = (byte) (~sum >> 8);
        data[at + 1] = (byte) ~sum;
    }

    /**
     * Starts the stand-in by hand: [address] [configPort] [vpnPort] [location], by default
     * 127.0.0.1 8080 1194 US. Prints the server list to give the app.
     */
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        int configPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        int vpnPort = args.length > 2 ? Integer.parseInt(args[2]) : 1194;
        String location = args.length > 3 ? args[3] : "US";

        VpnServerStandIn server = new VpnServerStandIn(address, location, configPort, vpnPort);
        System.out.println("VPN server stand-in: config http://" + address + ":" + server.getConfigPort()
                + "/, tunnel udp+tcp " + address + ":" + server.getVpnPort());
        System.out.println("ServerList setting: " + server.serverListJson());
        Thread.currentThread().join();
    }
}

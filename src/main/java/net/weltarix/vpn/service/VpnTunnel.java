/*
 * Wraps one UDP or TCP channel to the VPN server and turns packets into framed, scrambled byte
 * blocks and back. The caller opens and protects a channel, connects, sets blocking mode, then
 * calls write and read, and finally disconnect. write runs each packet through encodeBuffer
 * (random header, key table substitution, XOR masks). read appends incoming bytes to pendingBytes
 * and lets decodeFrame take off at most one whole frame per call. The substitution key is made
 * lazily on first use and dropped by closeChannels, so each new session gets a new table and its
 * inverse.
 */
package net.weltarix.vpn.service;

import android.annotation.SuppressLint;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;

import net.weltarix.vpn.client.ServerEntry;
import net.weltarix.vpn.service2.VpnUtility;

public class VpnTunnel {
    //========================================================
    private String statusMessage = "";
    /**
     * Set by the constructor and by setStatusMessage, and cleared only by reset; callers test it
     * through hasFailed.
     */
    private boolean failed = false;
    private DatagramChannel udpChannel = null;
    private SocketChannel tcpChannel = null;
    private ServerEntry serverInfo = null;
    /**
     * Substitution table for outgoing bytes; reverseKey is its inverse and is used by decodeFrame
     * for incoming bytes.
     */
    private byte[] key = null;
    private byte[] reverseKey = null;
    /**
     * Bytes received but not yet used as a whole frame; extractPayload adds to it and decodeFrame
     * returns the unused tail.
     */
    private byte[] pendingBytes = new byte[0];
    /**
     * Set by closeChannels and read by write's give-up check; nothing here sets it back to false.
     */
    private boolean closed = false;
    private ParcelFileDescriptor tunnelFd = null;
    /**
     * Reused by every read call, so a single read takes at most 10 KiB, and only one thread should
     * read at a time.
     */
    ByteBuffer readBuffer = ByteBuffer.allocate(10*1024);
    //========================================================
    public VpnTunnel() {
        // A new tunnel reports failure until reset clears it, so a tunnel that was never set up is
        // not taken as working.
        statusMessage = "No Tunnel available";
        failed = true;

        udpChannel = null;
        tcpChannel = null;
        tunnelFd = null;
        serverInfo = null;
        key = null;
        reverseKey = null;
        pendingBytes = new byte[0];
        closed = false;
    }
    //========================================================
    public boolean hasFailed() {
        return failed;
    }
    //========================================================
    public ParcelFileDescriptor getTunnelFd() {
        return tunnelFd;
    }
    //========================================================
    public String getStatusMessage() {
        // Never returns null, so callers can compare the message without a null check.
        return statusMessage == null ? "NA" : statusMessage;
    }
    //========================================================
    public void setStatusMessage(String value) {
        // Setting any status message also marks the tunnel as failed.
        failed = true;
        statusMessage = value == null ? "NA" : value;
    }
    //========================================================
    public void setTunnelFd(ParcelFileDescriptor value) {
        tunnelFd = value;
    }
    //========================================================
    public void setServerInfo(ServerEntry value) {
        serverInfo = value;
    }
    //========================================================
    public ServerEntry getServerInfo() {
        return serverInfo;
    }
    //========================================================
    private void loadKey() {
        // Both tables are rebuilt together so reverseKey always inverts the current key.
        key = VpnUtility.createShuffledByteTable();
        buildReverseKey();
    }
    //========================================================
    private void buildReverseKey() {
        int x;
        byte[] tmpKey = new byte[256];

        byte[] k = getKey();
        if (k != null) {
            // Builds the inverse permutation: if k[i] holds value v, then tmpKey[v] = i.
            for (int i = 0; i < k.length; i++) {
                x = k[i];
                if (x < 0) {
                    // Bytes are signed in Java, so negative values are lifted into 0..255 to use
                    // as an index; for example (byte)200 is read as -56, becomes 200, and
                    // tmpKey[200] is set to i.
                    x += 256;
                }
                tmpKey[x] = (byte) i;
            }
        }
        else {
            // With no key there is no inverse either, and decodeFrame would then fail on its key
            // lookup.
            tmpKey = null;
        }
        reverseKey = tmpKey;
    }
    //========================================================
    public byte[] getKey() {
        // The key is created on first use, including from encodeBuffer and buildReverseKey, and
        // after closeChannels nulls it.
        if (key == null) {
            loadKey();
        }
        return key;
    }
    //========================================================
    public byte[] getReverseKey() {
        if (reverseKey == null) {
            buildReverseKey();
        }
        return reverseKey;
    }
    //========================================================
    public String getKeyText() {
        String result = "";
        byte[] k = getKey();
        if (k != null) {
            // The text comes from VpnUtility.encryptBytes applied to the current key, which is
            // created first if needed.
            result = VpnUtility.encryptBytes("K3yV@lues", k);
        }
        return result;
    }
    //========================================================
    public void reset() {
        // Clears only the failure flag and message; it leaves channels and keys alone.
        failed = false;
        statusMessage = "";
    }
    //========================================================
    public void closeChannels() {
        // Each close has its own try so that one failure does not keep the other resources open.
        closed = true;
        try {if (tunnelFd != null) tunnelFd.close();} catch(Exception e) {}
        tunnelFd = null;

        try {if (udpChannel != null) udpChannel.close();} catch(Exception e) {}
        udpChannel = null;

        try {if (tcpChannel != null) tcpChannel.close();} catch(Exception e) {}
        tcpChannel = null;

        serverInfo = null;

        // Nulling the keys makes the next session create a new table, and emptying pendingBytes
        // stops stale bytes from joining the next stream.
        key = null;
        reverseKey = null;
        pendingBytes = new byte[0];
    }
    //========================================================
    public void disconnect() {
        closeChannels();
        // reset runs after closeChannels, so a disconnected tunnel reports no failure.
        reset();
    }
    //========================================================
    public boolean isUdp() {
        // Protocol is decided by which channel exists; the TCP-only methods assume tcpChannel is
        // set whenever this is false.
        return udpChannel != null;
    }
    //========================================================
    public boolean openAndProtect(VpnService vpnService, String protocol) throws IOException {
        boolean result = false;
        // Any protocol text other than "UDP" (in any case) opens TCP.
        if (protocol.equalsIgnoreCase("UDP")) {
            udpChannel = DatagramChannel.open();
            // The result of VpnService.protect is returned unchanged, so false means the socket
            // would still be routed through the VPN itself.
            result = vpnService.protect(udpChannel.socket());
        }
        else {
            tcpChannel = SocketChannel.open();
            tcpChannel.socket().setTcpNoDelay(true);
            result = vpnService.protect(tcpChannel.socket());
        }
        return result;
    }
    //========================================================
    public void connect(InetSocketAddress serverAddress) throws IOException, InterruptedException {
        long ts;

        if (udpChannel != null) {
            // A connected DatagramChannel sends to and reads from only this address.
            udpChannel.connect(serverAddress);
        }
        else {
            tcpChannel.socket().setTcpNoDelay(true);
            // In non-blocking mode connect may return false; in that case finishConnect is polled
            // every 100 ms and a SocketTimeoutException is thrown once 2000 ms have passed.
            if (!tcpChannel.connect(serverAddress)) {
                ts = System.currentTimeMillis();
                while (!tcpChannel.finishConnect()) {
                    if (System.currentTimeMillis() - ts >= 2000) {
                        throw new java.net.SocketTimeoutException("TCP connect timed out");
                    }
                    Thread.sleep(100);
                }
            }
        }
    }
    //========================================================
    public void setBlocking(boolean value) throws IOException {
        if (udpChannel != null) {
            udpChannel.configureBlocking(value);
        }
        else {
            tcpChannel.configureBlocking(value);
        }
    }
    //========================================================
    public byte[] read() throws IOException, InterruptedException {
        ((Buffer) readBuffer).clear();
        // A return of 0 (non-blocking, no data) is allowed and still lets buffered pendingBytes be
        // decoded.
        int n = udpChannel != null ? udpChannel.read(readBuffer) : tcpChannel.read(readBuffer);
        if (n < 0) throw new java.io.EOFException("Server closed the connection");
        // Returns an empty array when no whole frame is available yet.
        return extractPayload(readBuffer, n);
    }
    //========================================================
    public void write(byte[] data) throws IOException {
        // The frame holds header plus payload, with position already set to 0.
        ByteBuffer buffer = encodeBuffer(data);
        if (udpChannel != null) {
            // A UDP write sends the whole frame as one datagram, with no retry.
            udpChannel.write(buffer);
        }
        else {
            int totalSent = 0;
            int n = 0;
            int resentCount = 0;
            // The buffer was sized exactly to header plus payload, so its array length is the full
            // frame size.
            int sizeToSend = buffer.array().length;
            do {
                n = tcpChannel.write(buffer);
                totalSent += n;
                if (totalSent < sizeToSend) {
                    VpnUtility.logError("VpnTunnel", "doWrite slow " + totalSent + " < " + sizeToSend + " resentCount:" + resentCount);
                } else if (resentCount > 0) {
                    VpnUtility.logError("VpnTunnel", "doWrite ok   " + totalSent + " >= " + sizeToSend + " resentCount:" + resentCount);
                }

                // The first attempt runs without delay; each later attempt first sleeps 50 ms.
                if (++resentCount > 1) {
                    try {
                        Thread.sleep(50);
                        // After more than 100 attempts on an open tunnel, the method returns with
                        // only part of the frame sent.
                        if ((resentCount > 100) && (!closed)) {
                            VpnUtility.logError("VpnTunnel", "doWrite partial sent " + totalSent + " < " + sizeToSend + " resentCount:" + resentCount);
                            return;
                        }
                    } catch (InterruptedException e) {
                        // Interruption during the retry sleep is reported as an
                        // InterruptedIOException so callers only handle IO exceptions.
                        throw new java.io.InterruptedIOException("Write interrupted");
                    }
                }
            } while (totalSent < sizeToSend);
        }
    }
    //========================================================
    private byte[] extractPayload(ByteBuffer buffer, int size) {
        byte[] result = new byte[0];
        // Runs even when size is 0, as long as earlier bytes are still waiting to be decoded.
        if ((buffer != null) && (size > 0 || pendingBytes.length > 0)) {
            pendingBytes = VpnUtility.concatBytes(pendingBytes, 0, pendingBytes.length, buffer.array(), 0, size);
            DecodedFrame frame = decodeFrame(pendingBytes);

            // Whatever decodeFrame did not use, including a following partial frame, stays for the
            // next read.
            pendingBytes = frame.remainder;
            result = frame.payload;
        }
        return result;
    }
    //========================================================
    // Frame layout: xFactor, yFactor, headerSize, random filler, checksum at
    // index headerSize, then the payload length as a big-endian 16-bit value.
    @SuppressLint("TrulyRandom")
    private ByteBuffer encodeBuffer(byte[] input) {
        SecureRandom generator = new SecureRandom();

        // Both masks fall in 10..109 and the header size in 5..9, which stays inside the ranges
        // decodeFrame accepts (10..110 and 5..10).
        int xFactor = generator.nextInt(100) + 10;
        int yFactor = generator.nextInt(100) + 10;
        int headerSize = generator.nextInt(5) + 5;

        byte[] header;
        byte[] msg;

        // The payload length is stored in 16 bits, so only payloads up to 32767 bytes keep a
        // positive length here.
        short size = (short) input.length;
        msg = new byte[input.length];
        header = new byte[headerSize + 3];

        // For headerSize 5: index 0 is xFactor, 1 is yFactor, 2 is headerSize, 3 and 4 are random
        // filler, and 5 is the checksum; indexes 6 and 7 then hold the length.
        for (int i = 0; i <= headerSize; i++) {
            if (i == 0) {
                header[i] = (byte) xFactor;
            } else if (i == 1) {
                header[i] = (byte) yFactor;
            } else if (i == 2) {
                header[i] = (byte) headerSize;
            } else if (i == headerSize) {
                // The sum is cut to a byte; for example 100 + 50 gives (byte)150 = -106, and
                // decodeFrame casts the same way so the two match.
                header[i] = (byte) (xFactor + yFactor);
            } else {
                header[i] = (byte) (generator.nextInt(100) + 10);
            }
        }

        // Big-endian length; a 300-byte payload (0x012C) is written as 0x01 then 0x2C.
        header[headerSize + 1] = (byte) ((size & 0xff00) >> 8);
        header[headerSize + 2] = (byte) (size & 0x00ff);

        byte[] k = getKey();
        // A payload whose first byte is 0 is sent without key substitution; the decoder checks the
        // same first byte.
        boolean plainKey = isPlainKey(input);

        ByteBuffer buffer = ByteBuffer.allocate(header.length + input.length);

        for (int i = 0; i < input.length; i++) {
            int p = input[i];
            if (!plainKey) {
                if (p < 0) {
                    p += 256;
                }
                // Substitution through the key table, with the signed byte first lifted into
                // 0..255 for the index.
                p = k[p];
            }

            // A fixed XOR comes after substitution; decodeFrame undoes it before the reverse
            // lookup.
            p ^= 0xde;

            byte b;
            // Even payload positions are masked with xFactor and odd ones with yFactor.
            if (i % 2 == 0) {
                b = (byte) (p ^ (byte) xFactor);
            } else {
                b = (byte) (p ^ (byte) yFactor);
            }
            msg[i] = b;
        }

        buffer.put(header);
        ((Buffer) buffer).position(header.length);
        buffer.put(msg);

        ((Buffer) buffer).position(0);
        // The buffer is rewound to 0 so write sends it from the first header byte.
        return buffer;
    }
    //========================================================
    private DecodedFrame decodeFrame(byte[] input) {
        DecodedFrame frame = new DecodedFrame();
        frame.payload = new byte[0];
        frame.remainder = new byte[0];

        boolean isPlainKey = false;

        // A buffer of 20 bytes or fewer is kept whole as the remainder until more data arrives.
        if (input.length > 20) {
            byte xFactor = input[0];
            byte yFactor = input[1];
            byte headerSize = input[2];
            // If the header values are out of range the remainder stays empty, so every buffered
            // byte is discarded.
            if ((xFactor >= 10 && xFactor <= 110 &&
                    yFactor >= 10 && yFactor <= 110 &&
                    headerSize >= 5 && headerSize <= 10) &&
                    headerSize < input.length) {
                byte checkSum = input[headerSize];
                // A checksum mismatch also leaves the remainder empty and drops the buffer.
                if (checkSum == (byte) (xFactor + yFactor)) {
                    byte[] b = new byte[2];
                    b[0] = input[headerSize + 1];
                    b[1] = input[headerSize + 2];
                    ByteBuffer bf = ByteBuffer.wrap(b);
                    bf = bf.order(ByteOrder.BIG_ENDIAN);

                    // The two length bytes come after the checksum and are read big-endian,
                    // matching encodeBuffer.
                    short size = bf.getShort();

                    int msgBufferStart = headerSize + 3;
                    int msgBufferEnd = msgBufferStart + size;

                    int msgBufferSize = size;

                    // If the payload is not fully here yet, the whole input is kept as the
                    // remainder and nothing is returned.
                    if (input.length >= msgBufferEnd) {
                        byte[] k = getReverseKey();

                        int msgBufferIdx = 0;
                        byte[] result = new byte[msgBufferSize];
                        for (int i = 0; i < msgBufferSize; i++) {
                            byte p = input[i + msgBufferStart];

                            byte d;
                            if (i % 2 == 0) {
                                d = (byte) (p ^ xFactor);
                            } else {
                                d = (byte) (p ^ yFactor);
                            }

                            // d is sign-extended, so rc can be negative; for example d =
                            // (byte)0xFF gives -1 ^ 0xDE = -223, which the lift below turns into
                            // 33 (0x21).
                            int rc = d ^ 0xde;

                            // The plain flag is decided from the first unmasked byte only and then
                            // applies to the whole payload, as in encodeBuffer.
                            if (i == 0) {
                                isPlainKey = isPlainKey(new byte[]{(byte) rc});
                            }

                            if (!isPlainKey) {
                                if (rc < 0) {
                                    rc += 256;
                                }
                                rc = k[rc];
                            }

                            result[msgBufferIdx++] = (byte) rc;
                        }

                        frame.payload = result;
                        // Bytes after this frame are returned so that extractPayload keeps them
                        // for the next call.
                        frame.remainder = VpnUtility.copyRange(input, msgBufferEnd, input.length - msgBufferEnd);
                    } else {
                        frame.remainder = input;
                        VpnUtility.logDebug("VpnTunnel", "decodeBuffer msgBuffer is not complete yet -> " + input.length + " expected: " + msgBufferEnd);
                    }
                }
                else {
                    VpnUtility.logError("VpnTunnel", "decodeBuffer invalid checkSum");
                }
            }
            else {
                VpnUtility.logError("VpnTunnel", "decodeBuffer invalid values in header");
            }
        }
        else {
            frame.remainder = input;
        }
        return frame;
    }
    //========================================================
    private boolean isPlainKey(byte[] tmp) {
        // True only for a non-empty array whose first byte is 0.
        return tmp != null && tmp.length > 0 && tmp[0] == 0;
    }
    //========================================================
    private class DecodedFrame {
        byte[] payload = new byte[0];
        byte[] remainder = new byte[0];
    }
    //========================================================
}

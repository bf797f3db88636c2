/*
 * Tests VpnTunnel's framing over a real loopback TCP connection. setUp opens the tunnel in TCP
 * mode with a Robolectric-built NodeVpnService, connects it without blocking to a local listener
 * and keeps the accepted channel as the peer. frameOf writes through the tunnel and returns the
 * raw bytes the peer receives. send writes raw bytes to the tunnel and waits 50 ms so they have
 * arrived before read, which returns an empty array while no whole frame is available.
 */
package net.weltarix.vpn.service;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * VpnTunnel's frames over TCP: what it writes is obfuscated, and it reads back its own frames
 * whole, joined in one segment, split over two, and after a frame with a bad header.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {

    private ServerSocketChannel listener;
    private SocketChannel peer;
    private VpnTunnel tunnel;

    @Before
    public void setUp() throws Exception {
        listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        tunnel = new VpnTunnel();
        assertTrue(tunnel.openAndProtect(Robolectric.buildService(NodeVpnService.class).get(), "TCP"));
        tunnel.setBlocking(false);
        tunnel.connect((InetSocketAddress) listener.getLocalAddress());
        peer = listener.accept();
    }

    @After
    public void tearDown() throws Exception {
        tunnel.disconnect();
        peer.close();
        listener.close();
    }

    /** The frame the tunnel wrote, as the peer receives it. */
    private byte[] frameOf(byte[] payload) throws Exception {
        tunnel.write(payload);
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        int expected = payload.length + 8;
        // Header byte 2 gives the header length, and the frame is byte 2 + 3 header bytes followed
        // by the payload. The loop reads until it has at least payload + 8 bytes and that full
        // total. For example, if byte 2 is 5, a 300-byte payload gives a 308-byte frame.
        while (buffer.position() < expected || buffer.position() < buffer.get(2) + 3 + payload.length)
            peer.read(buffer);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private void send(byte[] bytes) throws Exception {
        peer.write(ByteBuffer.wrap(bytes));
        Thread.sleep(50);
    }

    private static byte[] packet(int size, int seed) {
        byte[] packet = new byte[size];
        for (int i = 0; i < size; i++)
            packet[i] = (byte) (seed + i * 7);
        packet[0] = 0x45;
        return packet;
    }

    @Test
    public void framesComeBackWholeJoinedAndSplit() throws Exception {
        byte[] one = packet(300, 1);
        byte[] two = packet(64, 5);
        byte[] frameOne = frameOf(one);
        byte[] frameTwo = frameOf(two);
        // The frame's last payload-length bytes differ from the packet, so the payload is not sent
        // as is.
        assertFalse(Arrays.equals(one, Arrays.copyOfRange(frameOne, frameOne.length - one.length, frameOne.length)));

        send(frameOne);
        assertArrayEquals(one, tunnel.read());

        byte[] joined = Arrays.copyOf(frameOne, frameOne.length + frameTwo.length);
        System.arraycopy(frameTwo, 0, joined, frameOne.length, frameTwo.length);
        // Two frames in one write must come back as two reads, in order.
        send(joined);
        assertArrayEquals(one, tunnel.read());
        assertArrayEquals(two, tunnel.read());

        // The first 100 bytes alone give an empty read, and the rest completes the frame.
        send(Arrays.copyOf(frameOne, 100));
        assertEquals(0, tunnel.read().length);
        send(Arrays.copyOfRange(frameOne, 100, frameOne.length));
        assertArrayEquals(one, tunnel.read());
    }

    @Test
    public void aFrameWithABadHeaderIsDropped() throws Exception {
        byte[] one = packet(100, 3);
        byte[] frame = frameOf(one);
        byte[] bad = frame.clone();
        // Flips the low bit of the byte at index bad[2], which lies inside the header. The
        // corrupted frame yields nothing, and the good frame sent next must still decode, so the
        // reader recovers after dropping it.
        bad[bad[2]] ^= 1;

        send(bad);
        assertEquals(0, tunnel.read().length);
        send(frame);
        assertArrayEquals(one, tunnel.read());
    }

    @Test(expected = java.io.EOFException.class)
    public void theServerClosingTheConnectionEndsTheRead() throws Exception {
        // Once the peer closes its end, read throws EOFException instead of returning an empty
        // array.
        peer.close();
        Thread.sleep(50);
        tunnel.read();
    }

    @Test
    public void controlMessagesTravelWithoutTheByteTable() throws Exception {
        // A payload starting with a zero byte is sent as a control message.
        byte[] control = "\0{\"key\":\"OK\"}".getBytes();
        byte[] frame = frameOf(control);
        // The loop expects each control byte to equal its frame byte XORed with frame byte 0 or 1,
        // alternating, and with 0xde.
        int start = frame[2] + 3;
        for (int i = 0; i < control.length; i++)
            assertEquals(control[i], (byte) (frame[start + i] ^ frame[i % 2] ^ 0xde));
    }
}

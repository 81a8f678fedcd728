/*
 * Tests UDPServer on real loopback sockets. Each received datagram must reach the callback with
 * its bytes, length and sender. Stop must end the server thread without waiting for another
 * packet, and a server whose port is already bound must end on its own. The server is a thread
 * started with start() and observed with join and isAlive.
 */
package com.obnetro.ThermViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obnetro.ThermViewer.udp.UDPServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UDPServerTest {
    @Test
    public void datagramsReachTheCallbackUntilStop() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a port that was free a moment ago,
        // which the server can bind.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
        UDPServer server = new UDPServer(RuntimeEnvironment.getApplication(), port,
                (data, length, address) -> received.add(new String(data, 0, length, StandardCharsets.UTF_8) + " from " + address.getHostAddress()));
        server.start();
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            // The server thread may not be listening yet when the first datagram goes out. The
            // same datagram is therefore resent every 20 ms, up to 50 times, until the callback
            // has queued something.
            for (int i = 0; i < 50 && received.isEmpty(); i++) {
                sender.send(new DatagramPacket("frame".getBytes("UTF-8"), 5, loopback, port));
                Thread.sleep(20);
            }
            assertEquals("frame from 127.0.0.1", received.poll(1, TimeUnit.SECONDS));
            server.Stop();
            // No datagram is sent after Stop, so the thread must end within the two-second join
            // without one.
            server.join(2000);
            assertFalse("stopped with no further datagram", server.isAlive());
        }
    }

    @Test
    public void aServerOnAPortInUseEnds() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(0)) {
            // The port stays bound by taken for the whole test, so the server cannot bind it, and
            // its thread is expected to finish within two seconds.
            UDPServer server = new UDPServer(RuntimeEnvironment.getApplication(), taken.getLocalPort(), (data, length, address) -> { });
            server.start();
            server.join(2000);
            assertFalse(server.isAlive());
        }
    }
}

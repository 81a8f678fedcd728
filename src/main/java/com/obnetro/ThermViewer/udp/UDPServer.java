/*
 * Receives UDP datagrams on one port on its own thread and passes each to a callback. run binds
 * the socket and loops on receive until Stop clears the flag and closes the socket; if Stop runs
 * before the socket is bound, run still binds it, skips the loop and closes it.
 */
package com.obnetro.ThermViewer.udp;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPServer extends Thread {
    DatagramPacket udpPacket = null;
    /**
     * One 40960-byte buffer is reused for every datagram; a longer datagram is cut to this size.
     */
    private byte[] buf = new byte[40960];
    /**
     * volatile so the loop thread sees the flag cleared by Stop on another thread.
     */
    private volatile boolean getData = true;
    private DatagramSocket udpSocket;
    private int ServerPort;
    private Callback mCallback;

    public UDPServer(Context context, int serverPort, Callback callback) {
        ServerPort = serverPort;
        mCallback = callback;
    }

    public void Stop() {
        getData = false;
        // Closing the socket ends a receive that is waiting.
        if (udpSocket != null) {
            udpSocket.close();
        }
    }

    @Override
    public void run() {
        try {
            udpSocket = new DatagramSocket(ServerPort);
            udpPacket = new DatagramPacket(buf, buf.length);
        } catch (Exception e) {
            e.printStackTrace();
            // Without a socket there is nothing to receive.
            return;
        }
        while (getData) {
            // Receive errors, including the one raised when Stop closes the socket, are swallowed;
            // the loop then checks getData again and exits.
            try {
                udpSocket.receive(udpPacket);
                if (mCallback != null) {
                    // The callback gets the shared buffer plus this datagram's length; the next
                    // receive overwrites those bytes, so a callback that keeps them must copy them
                    // first.
                    mCallback.onServerCallback(udpPacket.getData(), udpPacket.getLength(), udpPacket.getAddress());
                }
            } catch (Exception e) {
            }
        }
        udpSocket.close();
    }

    public interface Callback {
        void onServerCallback(byte[] data, int length, InetAddress address);
    }
}

package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Sends a Kerberos message to a KDC in one datagram and receives its reply in one. The socket is
 * connected to the KDC, so that a closed port fails at once.
 */
public class UDPClient {
    private static final int MAX_DATAGRAM = 65507;

    private final DatagramSocket socket;

    public UDPClient(String host, int port, int timeout) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        this.socket = new DatagramSocket();
        socket.setSoTimeout(timeout);
        socket.connect(address, port);
    }

    public void send(byte[] message) throws IOException {
        socket.send(new DatagramPacket(message, message.length));
    }

    public byte[] receive() throws IOException {
        DatagramPacket reply = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
        socket.receive(reply);
        return Arrays.copyOf(reply.getData(), reply.getLength());
    }

    public void close() {
        socket.close();
    }
}

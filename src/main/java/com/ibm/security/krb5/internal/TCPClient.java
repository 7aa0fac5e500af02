/*
 * Makes one request and reply exchange with a KDC over one socket, which is created with the
 * object. send connects and writes the length-prefixed message, receive reads one length-prefixed
 * reply, and close releases the socket. send must come before receive, and a client serves only
 * one connection.
 */
package com.ibm.security.krb5.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a Kerberos message to a KDC over TCP and receives its reply, each message after its
 * four-byte big-endian length (RFC 4120, 7.2.2).
 */
public class TCPClient {
    private final Socket socket = new Socket();
    private final String host;
    private final int port;
    private final int timeout;

    public TCPClient(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    /** Connects, then sends the message. */
    public void send(byte[] message) throws IOException {
        socket.connect(new InetSocketAddress(host, port), timeout);
        // The same timeout bounds the connect and every later read.
        socket.setSoTimeout(timeout);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(message.length);
        out.write(message);
        out.flush();
    }

    public byte[] receive() throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readInt();
        // readInt is signed, so a length with its top bit set arrives negative and is refused
        // before the array is allocated.
        if (length < 0) {
            throw new IOException("bad message length " + length);
        }
        byte[] message = new byte[length];
        in.readFully(message);
        return message;
    }

    public void close() throws IOException {
        socket.close();
    }
}

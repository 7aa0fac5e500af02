/*
 * Performs one request and reply exchange with a single KDC and is meant to run inside
 * AccessController.doPrivileged. When useTcp is false, run tries UDP up to three times, building a
 * new client for each attempt and closing it in finally. If no UDP reply arrives, it falls back to
 * TCP for up to three more attempts. When useTcp is true, it goes straight to the TCP loop. UDP
 * receive failures never propagate, and only the third TCP failure is rethrown to the caller.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TCPClient;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

class KdcTransmitter implements PrivilegedExceptionAction<byte[]>
{
	private String host;
	private int port;
	private boolean useTcp;
	private int timeout;
	private byte[] request;
	private static String debugStrings[];

	public KdcTransmitter(final String host, final int port, final boolean useTcp, final int timeout, final byte[] request) {
		this.host = host;
		this.port = port;
		this.useTcp = useTcp;
		this.timeout = timeout;
		this.request = request;
	}

	@Override
	public byte[] run() throws IOException, KrbException
	{
		byte[] reply = null;
		if (!this.useTcp)
		{
			// Only receive failures are retried here; an exception from send is outside the try
			// and leaves run immediately.
			for (int i = 1; i <= 3; ++i)
			{
				UDPClient client = new UDPClient(this.host, this.port, this.timeout);
				client.send(this.request);
				try
				{
					reply = client.receive();
					break;
				}
				catch (IOException e)
				{
					// After the third failed receive, reply stays null, which triggers the TCP
					// fallback below.
					if (i == 3)
					{
						reply = null;
						break;
					}
				}
				finally
				{
					client.close();
				}
			}

			if (reply == null)
			{
				new Krb5Debug(debugStrings[1] + Thread.currentThread().getName() + debugStrings[0]).out(9, debugStrings[2]);
				for (int i = 1; i <= 3; ++i)
				{
					TCPClient client = new TCPClient(this.host, this.port, this.timeout);
					try
					{
						client.send(this.request);
						reply = client.receive();
						break;
					}
					catch (IOException e)
					{
						// The third failed TCP attempt rethrows its IOException, which KdcClient
						// receives wrapped in PrivilegedActionException.
						if (i == 3)
						{
							reply = null;
							throw e;
						}
					}
					finally
					{
						client.close();
					}
				}
			}
		}
		else
		{
			// When TCP was requested up front, this is the same three-attempt loop, with no UDP
			// attempt before it.
			for (int i = 1; i <= 3; ++i)
			{
				TCPClient client = new TCPClient(this.host, this.port, this.timeout);
				try
				{
					client.send(this.request);
					reply = client.receive();
					break;
				}
				catch (IOException e)
				{
					if (i == 3)
					{
						reply = null;
						throw e;
					}
				}
				finally
				{
					client.close();
				}
			}
		}
		return reply;
	}

	static
	{
        debugStrings = new String[3];
        debugStrings[0] = decodeString("".toCharArray());
        debugStrings[1] = decodeString("".toCharArray());
        debugStrings[2] = decodeString("".toCharArray());
	}

	// XOR-decodes an embedded string with a five-value rotating key.
	private static String decodeString(final char[] input) {
		String finalString = null;
		for (int i = 0, n = input.length; i < n; ++i) {
			int toXor = 0;
			switch (i % 5) {
				case 0: {
					toXor = 95;
					break;
				}
				case 1: {
					toXor = 97;
					break;
				}
				case 2: {
					toXor = 1;
					break;
				}
				case 3: {
					toXor = 99;
					break;
				}
				default: {
					toXor = 46;
					break;
				}
			}
			input[i] ^= (char)toXor;
		}
		finalString = new String(input);
		finalString = finalString.intern();
		return finalString;
	}
}

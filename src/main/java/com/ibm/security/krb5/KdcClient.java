/*
 * Sends a stored Kerberos request to the key distribution centers of a realm and keeps the reply
 * in the shared response field. The one-argument sendToRealm picks UDP or TCP from the request
 * size. The two-argument form resolves the realm and walks its KDC list, calling sendToKdc for
 * each entry until one succeeds. sendToKdc splits host and port, works out the timeout and runs a
 * KdcTransmitter under AccessController.doPrivileged. The static initializer reads the timeout and
 * UDP size limit from Config once, at class load, so subclasses only need to fill request before
 * sending.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

abstract class KdcClient {
	private static final int KDC_PORT = 88;
	private static final int MAX_RETRIES = 3;
	private static int udpPreferenceLimit;
	public static int defaultTimeout;
	protected byte[] request;
	protected byte[] response;
	private static String[] messages;

	public String sendToRealm(final String realm) throws IOException, KrbException {
		// TCP is chosen only when a positive limit is configured and the request is longer than
		// it. For example, a limit of 1000 with a 1500-byte request gives TCP, while a limit of -1
		// or 0 always keeps UDP.
		final boolean useTcp = KdcClient.udpPreferenceLimit > 0 && this.request != null && this.request.length > KdcClient.udpPreferenceLimit;
		return this.sendToRealm(realm, useTcp);
	}

	public String sendToRealm(String realm, final boolean useTcp) throws IOException, KrbException {
		// With no request nothing is sent, and null is returned instead of an error.
		if (this.request == null) {
			return null;
		}
		String choosenKdc = null;
		Exception savedException = null;
		final Config config = Config.getInstance();
		// A null realm falls back to the configured default realm; if that is missing too, the
		// call fails before any network traffic.
		if (realm == null && (realm = config.getDefaultRealm()) == null) {
			throw new KrbException(60, KdcClient.messages[1], false);
		}
		getTimeout(realm);
		final String kdcList = config.getKDCList(realm);
		if (kdcList == null) {
			throw new KrbException(60, KdcClient.messages[0] + realm, false);
		}
		// The default StringTokenizer delimiters split the list on whitespace, and each entry may
		// be a bare host or host:port.
		final StringTokenizer st = new StringTokenizer(kdcList);
		while (st.hasMoreTokens()) {
			choosenKdc = st.nextToken();
			try {
				this.sendToKdc(realm, choosenKdc, useTcp);
				// The first KDC that answers without throwing ends the loop, so later entries are
				// never contacted and choosenKdc names the one that answered.
				break;
			}
			catch (Exception e) {
				// Only the most recent failure is kept, because each later exception overwrites
				// the earlier one.
				savedException = e;
			}
		}
		// A failure is rethrown with its original type only when no response was stored; an empty
		// KDC list returns null without throwing.
		if (this.response == null && savedException != null) {
			if (savedException instanceof IOException) {
				throw (IOException)savedException;
			}
			throw (KrbException)savedException;
		}
		else {
			return choosenKdc;
		}
	}

	public void sendToKdc(final String realm, final String kdc, final boolean useTcp) throws IOException, KrbException {
		if (this.request == null) {
			return;
		}
		int port = KDC_PORT;
		final int timeout = this.getTimeout(realm);
		// For an entry "host:750" the port becomes 750, while a missing, zero, negative or
		// non-numeric port keeps 88.
		final StringTokenizer st = new StringTokenizer(kdc, ":");
		final String host = st.nextToken();
		if (st.hasMoreTokens()) {
			final int tport = parseNonNegativeInt(st.nextToken());
			if (tport > 0) {
				port = tport;
			}
		}
		final Krb5Debug kdebug = new Krb5Debug(KdcClient.messages[11] + Thread.currentThread().getName() + KdcClient.messages[10]);
		kdebug.out(9, KdcClient.messages[9] + host + (useTcp ? KdcClient.messages[8] : KdcClient.messages[7]) + port + KdcClient.messages[6] + timeout + KdcClient.messages[5] + MAX_RETRIES + KdcClient.messages[4] + this.request.length);
		final KdcTransmitter action = new KdcTransmitter(host, port, useTcp, timeout, this.request);
		try {
			// The transmitter runs with this class's own privileges, so socket permission checks
			// do not depend on the calling code. Its checked exceptions arrive wrapped and are
			// unwrapped below.
			this.response = AccessController.doPrivileged(action);

			new Krb5Debug(KdcClient.messages[11] + Thread.currentThread().getName() + KdcClient.messages[10]).out(9, KdcClient.messages[3] + ((this.response != null) ? this.response.length : 0));
		}
		catch (PrivilegedActionException pae) {
			final Exception e = pae.getException();
			if (e instanceof IOException) {
				throw (IOException)e;
			}
			throw (KrbException)e;
		}
		
		// At debug level 9, the received length and a hex dump of the reply are logged after a
		// successful exchange.
		final Krb5Debug debug = new Krb5Debug(KdcClient.messages[11] + Thread.currentThread().getName() + KdcClient.messages[10]);
		debug.out(9, KdcClient.messages[3] + ((this.response != null) ? this.response.length : 0));
		debug.out(9, KdcClient.messages[2] + new HexDumpEncoder().encodeBuffer(this.response));
	}

	/**
	 * Uses the realm's configured value when it parses to a positive number and otherwise
	 * defaultTimeout. Config errors and bad text are swallowed, so a realm value of "0" or "x"
	 * still yields the default.
	 */
	private int getTimeout(final String realm) {
		int timeout = KdcClient.defaultTimeout;
		if (realm == null) {
			return timeout;
		}
		int tempTimeout = -1;
		try {
			tempTimeout = parseNonNegativeInt(Config.getInstance().getDefault(KdcClient.messages[12], realm));
		}
		catch (Exception e) {}
		if (tempTimeout > 0) {
			timeout = tempTimeout;
		}
		return timeout;
	}

	/**
	 * Maps null, non-numeric and negative text to -1, so "0" gives 0, "-5" gives -1 and "abc"
	 * gives -1.
	 */
	private static int parseNonNegativeInt(final String str) {
		if (str == null) {
			return -1;
		}
		int n = -1;
		try {
			n = Integer.parseInt(str);
		}
		catch (Exception e) {
			return -1;
		}
		if (n >= 0) {
			return n;
		}
		return -1;
	}

	static {
		KdcClient.messages = new String[13];
		KdcClient.messages[0] = decodeString(toXorChars(""));
		KdcClient.messages[1] = decodeString(toXorChars(""));
		KdcClient.messages[2] = decodeString(toXorChars(""));
		KdcClient.messages[3] = decodeString(toXorChars(""));
		KdcClient.messages[4] = decodeString(toXorChars(""));
		KdcClient.messages[5] = decodeString(toXorChars(""));
		KdcClient.messages[6] = decodeString(toXorChars(""));
		KdcClient.messages[7] = decodeString(toXorChars(""));
		KdcClient.messages[8] = decodeString(toXorChars(""));
		KdcClient.messages[9] = decodeString(toXorChars(""));
		KdcClient.messages[10] = decodeString(toXorChars(""));
		KdcClient.messages[11] = decodeString(toXorChars(""));
		KdcClient.messages[12] = decodeString(toXorChars(""));
		KdcClient.udpPreferenceLimit = -1;
		// If reading the configuration throws, udpPreferenceLimit stays -1, which means UDP is
		// always used, and res stays -1.
		int res = -1;
		try {
			final Config config = Config.getInstance();
			String tmp = config.getDefault(KdcClient.messages[12], decodeString(toXorChars("")));
			res = parseNonNegativeInt(tmp);
			tmp = config.getDefault(decodeString(toXorChars("")), decodeString(toXorChars("")));
			KdcClient.udpPreferenceLimit = parseNonNegativeInt(tmp);
		}
		catch (Exception e) {}
		// Only a positive configured timeout is used; zero, negative or absent values give the
		// 30000 fallback.
		if (res > 0) {
			KdcClient.defaultTimeout = res;
		}
		else {
			KdcClient.defaultTimeout = 30000;
		}
	}

	// Single-character strings get an extra XOR on their only character.
	private static char[] toXorChars(final String input) {
		final char[] charInput = input.toCharArray();
		if (charInput.length < 2 && charInput.length != 0) {
			charInput[0] ^= '\u0070';
		}
		return charInput;
	}

	// XOR-decodes an embedded string with a five-value rotating key.
	private static String decodeString(final char[] input) {
		String finalString = null;
		// The key cycles every five characters, and the array is changed in place, which is
		// harmless here because toCharArray returns a fresh copy.
		for (int i = 0, n = input.length; i < n; ++i) {
			int toXor = 0;
			switch (i % 5) {
				case 0: {
					toXor = 100;
					break;
				}
				case 1: {
					toXor = 92;
					break;
				}
				case 2: {
					toXor = 50;
					break;
				}
				case 3: {
					toXor = 26;
					break;
				}
				default: {
					toXor = 112;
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

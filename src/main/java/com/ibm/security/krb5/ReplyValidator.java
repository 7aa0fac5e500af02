/*
 * Checks a KDC reply against the request that produced it and throws KrbApErrException at the
 * first mismatch. It compares the client name, server name and realm, then the addresses when both
 * sides carry them. It then checks the option flags at indexes 1 to 5 and RENEWABLE, and finally
 * the start, end and renew-till times. Before most of these throws, the reply's session key is
 * destroyed so a rejected reply does not leave a usable key behind.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

abstract class ReplyValidator {
	private static String nullRequestMessage;

	static void validateReply(final KDCReq req, final KDCRep rep) throws KrbApErrException {
		final KDCReqBody body = req.getRequestBody();
		// A request without a body is rejected through I18NException before any other field is
		// read.
		if (body == null) {
			I18NException.throwIllegalArgumentException(nullRequestMessage);
		}
		if (!body.getClient().matches(rep.cname))
		{
			rep.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		if (!body.getServer().matches(rep.encKDCRepPart.sname))
		{
			rep.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		if (!body.getRealm().equals(rep.encKDCRepPart.srealm))
		{
			rep.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		// Addresses are compared only when both the request and the reply carry them; a null on
		// either side skips the check.
		if (body.getAddresses() != null && rep.encKDCRepPart.caddr != null && !body.getAddresses().equals(rep.encKDCRepPart.caddr))
		{
			rep.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		final KDCOptions reqOptions = body.getOptions();
		// Option bits 1 through 5 must match exactly between the requested options and the
		// returned ticket flags.
		for (int i = 1; i < 6; ++i) {
			if (reqOptions.get(i) != rep.encKDCRepPart.flags.get(i)) {
				throw new KrbApErrException(41);
			}
		}
		if (reqOptions.get(KDCOptions.RENEWABLE) != rep.encKDCRepPart.flags.get(KDCOptions.RENEWABLE)) {
			throw new KrbApErrException(41);
		}
		final KerberosTime from = body.getStartTime();
		// With no requested start time, a returned start time must fall within the allowed clock
		// skew of now; with an explicit start time, the two must be equal.
		if ((from == null || from.isZero()) && rep.encKDCRepPart.starttime != null && !rep.encKDCRepPart.starttime.inClockSkew()) {
			rep.encKDCRepPart.key.destroy();
			throw new KrbApErrException(37);
		}
		if (from != null && !from.isZero() && rep.encKDCRepPart.starttime != null && !from.equals(rep.encKDCRepPart.starttime)) {
			rep.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		final KerberosTime till = body.getEndTime();
		// The granted end time may be earlier than the requested one but not later, and a zero
		// till means no upper bound; getEndTime is assumed to be non-null.
		if (!till.isZero() && rep.encKDCRepPart.endtime.greaterThan(till)) {
			rep.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		final KerberosTime rtime = body.getRenewableTillTime();
		// When renewable was requested with a nonzero renew-till, the reply must carry a
		// renew-till that is no later than the requested one.
		if (reqOptions.get(KDCOptions.RENEWABLE) && rtime != null && !rtime.isZero() && (rep.encKDCRepPart.renewTill == null || rep.encKDCRepPart.renewTill.greaterThan(rtime))) {
			rep.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		// When RENEWABLE_OK was asked for and the KDC granted a renewable ticket, its renew-till
		// must exist and must not exceed the requested end time.
		if (reqOptions.get(KDCOptions.RENEWABLE_OK) && rep.encKDCRepPart.flags.get(KDCOptions.RENEWABLE) && !till.isZero() && (rep.encKDCRepPart.renewTill == null || rep.encKDCRepPart.renewTill.greaterThan(till))) {
			rep.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
	}

	// XOR-decodes the embedded message with a five-value rotating key.
	static {
		final char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 119;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 85;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 111;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
		}
		// The interned result is the message for the null-body check in validateReply.
		nullRequestMessage = new String(chars).intern();
	}
}

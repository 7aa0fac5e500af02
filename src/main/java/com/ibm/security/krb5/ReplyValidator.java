package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

abstract class ReplyValidator {
	private static String nullRequestMessage;

	static void validateReply(final KDCReq req, final KDCRep encoded) throws KrbApErrException {
		final KDCReqBody body = req.getRequestBody();
		if (body == null) {
			I18NException.throwIllegalArgumentException(nullRequestMessage);
		}
		if (!body.getClient().matches(encoded.cname))
		{
			encoded.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		if (!body.getServer().matches(encoded.encKDCRepPart.sname))
		{
			encoded.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		if (!body.getRealm().equals(encoded.encKDCRepPart.srealm))
		{
			encoded.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		if (body.getAddresses() != null && encoded.encKDCRepPart.caddr != null && !body.getAddresses().equals(encoded.encKDCRepPart.caddr))
		{
			encoded.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		final KDCOptions reqOptions = body.getOptions();
		for (int i = 1; i < 6; ++i) {
			if (reqOptions.get(i) != encoded.encKDCRepPart.flags.get(i)) {
				throw new KrbApErrException(41);
			}
		}
		if (reqOptions.get(KDCOptions.RENEWABLE) != encoded.encKDCRepPart.flags.get(KDCOptions.RENEWABLE)) {
			throw new KrbApErrException(41);
		}
		final KerberosTime from = body.getStartTime();
		if ((from == null || from.isZero()) && encoded.encKDCRepPart.starttime != null && !encoded.encKDCRepPart.starttime.inClockSkew()) {
			encoded.encKDCRepPart.key.destroy();
			throw new KrbApErrException(37);
		}
		if (from != null && !from.isZero() && encoded.encKDCRepPart.starttime != null && !from.equals(encoded.encKDCRepPart.starttime)) {
			encoded.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		final KerberosTime till = body.getEndTime();
		if (!till.isZero() && encoded.encKDCRepPart.endtime.greaterThan(till)) {
			encoded.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		final KerberosTime rtime = body.getRenewableTillTime();
		if (reqOptions.get(KDCOptions.RENEWABLE) && rtime != null && !rtime.isZero() && (encoded.encKDCRepPart.renewTill == null || encoded.encKDCRepPart.renewTill.greaterThan(rtime))) {
			encoded.encKDCRepPart.key.destroy();
			throw new KrbApErrException(41);
		}
		if (reqOptions.get(KDCOptions.RENEWABLE_OK) && encoded.encKDCRepPart.flags.get(KDCOptions.RENEWABLE) && !till.isZero() && (encoded.encKDCRepPart.renewTill == null || encoded.encKDCRepPart.renewTill.greaterThan(till))) {
			encoded.encKDCRepPart.key.destroy();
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
		nullRequestMessage = new String(chars).intern();
	}
}

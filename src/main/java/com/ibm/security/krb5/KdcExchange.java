package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Der;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.CipherProvider;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * The AS and TGS exchanges (RFC 4120, 3.1 and 3.3): the request is encoded and sent to the
 * realm's KDCs; a KRB-ERROR reply becomes a KrbException with the KDC's code; the KDC-REP's
 * enc-part is decrypted, decoded and checked against the request, and gives the ticket.
 */
public class KdcExchange extends KdcClient {
    /** The encryption types asked for, in order of preference. */
    public static final int[] ETYPES = {18, 17, 16};
    /** The key usages of RFC 4120, 7.5.1. */
    public static final int USAGE_AS_REP = 3;
    public static final int USAGE_TGS_REQ_AUTH = 7;
    public static final int USAGE_TGS_REP = 8;
    public static final int USAGE_AP_REQ_AUTH = 11;
    private static final int KRB_ERROR = 30;
    private static final int AP_REQ = 14;
    private static final int DEFAULT_LIFETIME = 24 * 60 * 60;

    private final KDCReq req;
    private final String realm;
    private final int replyUsage;

    private KdcExchange(KDCReq req, String realm, int replyUsage) {
        this.req = req;
        this.realm = realm;
        this.replyUsage = replyUsage;
        this.request = req.encode();
    }

    private static KDCReqBody body(PrincipalName client, String realm, PrincipalName server, int lifetime) {
        long seconds = lifetime > 0 && lifetime < Integer.MAX_VALUE ? lifetime : DEFAULT_LIFETIME;
        KerberosTime till = new KerberosTime(System.currentTimeMillis() + seconds * 1000);
        return new KDCReqBody(new KDCOptions(), client, realm, server, null, till, null,
                              new SecureRandom().nextInt() & 0x7fffffff, ETYPES, null);
    }

    /** An AS request for the client's TGT, krbtgt/REALM@REALM; lifetime in seconds, 0 for a day. */
    public static KdcExchange asRequest(PrincipalName client, int lifetime) {
        String realm = client.getRealmString();
        PrincipalName tgs = new PrincipalName(PrincipalName.KRB_NT_SRV_HST, new String[] {"krbtgt", realm}, realm);
        return new KdcExchange(new KDCReq(KDCReq.KRB_AS_REQ, null, body(client, realm, tgs, lifetime)),
                               realm, USAGE_AS_REP);
    }

    /** A TGS request for a ticket to the service, authenticated with the TGT. */
    public static KdcExchange tgsRequest(KerberosTicket tgt, PrincipalName service, int lifetime) throws KrbException {
        String realm = tgt.getServer().getRealm();
        byte[] apReq = apReq(tgt, null, USAGE_TGS_REQ_AUTH);
        KerberosPrincipal client = tgt.getClient();
        PrincipalName cname = new PrincipalName(client.getName(), client.getNameType());
        PrincipalName server = new PrincipalName(service.getNameType(), service.getNameStrings(), realm);
        return new KdcExchange(new KDCReq(KDCReq.KRB_TGS_REQ, apReq, body(cname, realm, server, lifetime)),
                               realm, USAGE_TGS_REP);
    }

    /**
     * AP-REQ (RFC 4120, 5.5.1) with the ticket and an authenticator of its client, with the
     * checksum given (or none), encrypted in the ticket's session key with the key usage.
     */
    public static byte[] apReq(KerberosTicket ticket, byte[] checksum, int usage) throws KrbException {
        KerberosPrincipal client = ticket.getClient();
        PrincipalName cname = new PrincipalName(client.getName(), client.getNameType());
        Calendar now = Calendar.getInstance();
        byte[] authenticator = Der.application(2, Der.sequence(
            Der.context(0, Der.integer(5)),
            Der.context(1, Der.string(client.getRealm())),
            Der.context(2, Der.principal(cname)),
            Der.context(3, checksum),
            Der.context(4, Der.integer(now.get(Calendar.MILLISECOND) * 1000)),
            Der.context(5, new KerberosTime(now.getTimeInMillis()).encode())));
        int eType = ticket.getSessionKeyType();
        byte[] cipher = CipherProvider.forEType(eType).encrypt(authenticator, ticket.getSessionKey().getEncoded(), usage);
        return Der.application(AP_REQ, Der.sequence(
            Der.context(0, Der.integer(5)),
            Der.context(1, Der.integer(AP_REQ)),
            Der.context(2, Der.tlv(Der.BIT_STRING, new KDCOptions().toBitString())),
            Der.context(3, ticket.getEncoded()),
            Der.context(4, Der.encryptedData(eType, cipher))));
    }

    /** Sends the request and reads the KDC's reply, still encrypted. */
    public KDCRep getReply() throws IOException, KrbException {
        sendToRealm(realm);
        Der reply = Der.parse(response);
        if (reply.tag == (0x60 | KRB_ERROR)) {
            int code = reply.field(6).asInt();
            Der text = reply.optional(11);
            throw new KrbException(code, text != null ? text.asString() : "KDC error " + code, true);
        }
        KDCRep rep = KDCRep.decode(reply);
        if (rep.msgType != (replyUsage == USAGE_AS_REP ? KDCRep.KRB_AS_REP : KDCRep.KRB_TGS_REP)) {
            throw new KrbApErrException(40);
        }
        return rep;
    }

    /**
     * Decrypts the reply's enc-part with the key (the client's long-term key for an AS reply,
     * the TGT's session key for a TGS reply), checks it against the request, and gives the ticket.
     */
    public KerberosTicket getTicket(KDCRep rep, EncryptionKey key) throws KrbException {
        CipherProvider cipher = CipherProvider.forEType(rep.encPartEType);
        cipher.decrypt(rep.encPartCipher, key.getBytes(), replyUsage);
        EncKDCRepPart part = EncKDCRepPart.decode(Der.parse(cipher.decryptedData(rep.encPartCipher)));
        rep.encKDCRepPart = part;
        ReplyValidator.validateReply(req, rep);
        return new KerberosTicket(rep.ticket,
            new KerberosPrincipal(rep.cname.toString(), rep.cname.getNameType()),
            new KerberosPrincipal(part.sname.toString(), part.sname.getNameType()),
            part.key.getBytes(), part.key.getEType(), part.flags.toBooleanArray(),
            part.authtime.toDate(), part.starttime == null ? null : part.starttime.toDate(),
            part.endtime.toDate(), part.renewTill == null ? null : part.renewTill.toDate(), null);
    }
}

/*
 * Carries a context from construction through one token to wrap and unwrap. initSecContext or
 * acceptSecContext fills in the session key, flags, end time and names and then sets established;
 * the per-message methods hand that session key to MessageToken. A side built without a credential
 * takes one from the caller's Subject at its first token. Kerberos and I/O errors leave as
 * GSSExceptions through Krb5CredElement.failure, with the cause attached.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KdcExchange;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Der;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.CipherProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A Kerberos V5 security context (RFC 4121), established in one token without mutual
 * authentication. The initiator gets a ticket for the target with its TGT and sends an AP-REQ
 * whose authenticator carries the checksum of RFC 4121, 4.1.1; the acceptor decrypts the ticket
 * with its service key and the authenticator with the ticket's session key, and checks them.
 * Messages are then wrapped in the session key; the encryption types here give no checksum, so
 * the context offers no integrity-only service (getMIC, verifyMIC), and it is not transferable.
 */
class Krb5Context implements GSSContextSpi {
    /** The checksum type of RFC 4121, 4.1.1, and the size of its Lgth, Bnd and Flags fields. */
    private static final int GSS_CHECKSUM_TYPE = 0x8003;
    /**
     * 24 bytes: Lgth (4), Bnd (16) and Flags (4); the acceptor rejects a shorter checksum, and
     * both sides keep the flags at offset 20.
     */
    private static final int GSS_CHECKSUM_SIZE = 24;
    private static final int USAGE_KDC_REP_TICKET = 2;
    private static final byte[] TOK_ID_AP_REQ = {0x01, 0x00};
    private static final int AP_REQ_TAG = 0x60 | 14;

    private final boolean initiator;
    private Krb5CredElement cred;
    private Krb5NameElement srcName;
    private Krb5NameElement targName;
    private final int requestedLifetime;
    private boolean established;
    private EncryptionKey sessionKey;
    /**
     * Only CONF_FLAG can be set, because both sides mask the requested or received flags to it.
     */
    private int flags;
    private long endTime;
    /**
     * Sequence number of the next Wrap token: it starts at 0 and rises by one with each wrap call.
     */
    private int sendSeq;

    /**
     * Initiator side: peer is the target, and cred may be null, in which case initSecContext
     * builds one from the Subject with the requested lifetime.
     */
    Krb5Context(Krb5NameElement peer, Krb5CredElement cred, int lifetime) {
        this.initiator = true;
        this.targName = peer;
        this.cred = cred;
        this.requestedLifetime = lifetime;
    }

    /**
     * Acceptor side: the source and target names are known only once acceptSecContext has read the
     * ticket.
     */
    Krb5Context(Krb5CredElement cred) {
        this.initiator = false;
        this.cred = cred;
        this.requestedLifetime = 0;
    }

    @Override
    public byte[] initSecContext(byte[] inputToken, int requestFlags) throws GSSException {
        if (cred == null) {
            cred = new Krb5CredElement(null, requestedLifetime, GSSCredential.INITIATE_ONLY);
        }
        KerberosTicket tgt = cred.getTicket();
        // A credential built above has a TGT or throws, so this check covers one passed in that
        // was made for accepting only.
        if (tgt == null) {
            throw new GSSException(GSSException.NO_CRED);
        }
        srcName = (Krb5NameElement) cred.getName();
        try {
            // TGS exchange: the TGT asks the KDC for a ticket to the target principal, and the
            // reply is decrypted with the TGT's session key.
            KdcExchange tgs = KdcExchange.tgsRequest(tgt, targName.getPrincipalName(), requestedLifetime);
            KDCRep rep = tgs.getReply();
            KerberosTicket ticket = tgs.getTicket(rep,
                new EncryptionKey(tgt.getSessionKeyType(), tgt.getSessionKey().getEncoded()));
            // Example: requestFlags MUTUAL_FLAG|CONF_FLAG = 18 gives flags 16, so byte 20 of the
            // checksum is 16.
            flags = requestFlags & CONF_FLAG;
            byte[] checksum = new byte[GSS_CHECKSUM_SIZE];
            checksum[0] = 16; // Lgth: 16, little-endian, then Bnd: 16 zero bytes (no channel binding)
            checksum[20] = (byte) flags;
            // The authenticator's cksum is [0] type 0x8003 and [1] the 24 bytes, DER-encoded, and
            // is sealed in the new ticket's session key with the AP-REQ authenticator key usage.
            byte[] apReq = KdcExchange.apReq(ticket, Der.sequence(Der.context(0, Der.integer(GSS_CHECKSUM_TYPE)),
                Der.context(1, Der.octets(checksum))), KdcExchange.USAGE_AP_REQ_AUTH);
            // State is set only after the KDC exchange and the AP-REQ have succeeded, so a failure
            // before this point leaves the context unestablished.
            sessionKey = new EncryptionKey(ticket.getSessionKeyType(), ticket.getSessionKey().getEncoded());
            endTime = ticket.getEndTime().getTime();
            established = true;
            // RFC 2743, 3.1: the mechanism OID, then the token id and the AP-REQ
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            inner.write(getMech().getDER());
            inner.write(TOK_ID_AP_REQ);
            inner.write(apReq);
            // Outer tag 0x60 wraps the OID, the token id 01 00 and the AP-REQ; apReqOf checks
            // these same parts in this order.
            return Der.tlv(0x60, inner.toByteArray());
        } catch (KrbException | IOException e) {
            throw Krb5CredElement.failure(GSSException.FAILURE, e);
        }
    }

    // The AP-REQ inside the framing of RFC 2743, 3.1, with this mechanism's OID and token id
    private Der apReqOf(byte[] token) throws GSSException {
        try {
            Der framed = Der.parse(token);
            byte[] content = framed.asBytes();
            byte[] prefix = getMech().getDER();
            int start = prefix.length + TOK_ID_AP_REQ.length;
            // The length test comes first so that the indexed reads of the token id stay in
            // bounds, and it requires at least one byte after the id; a mismatch of the tag, OID,
            // token id or inner tag falls through to DEFECTIVE_TOKEN.
            if (framed.tag == 0x60 && content.length > start
                && Arrays.equals(Arrays.copyOf(content, prefix.length), prefix)
                && content[prefix.length] == TOK_ID_AP_REQ[0] && content[prefix.length + 1] == TOK_ID_AP_REQ[1]) {
                Der apReq = Der.parse(Arrays.copyOfRange(content, start, content.length));
                if (apReq.tag == AP_REQ_TAG) {
                    return apReq;
                }
            }
        } catch (KrbException e) {
            throw Krb5CredElement.failure(GSSException.DEFECTIVE_TOKEN, e);
        }
        throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    }

    @Override
    public byte[] acceptSecContext(byte[] inputToken) throws GSSException {
        // The token is checked before any Subject lookup, so a malformed token fails without
        // touching credentials.
        Der apReq = apReqOf(inputToken);
        if (cred == null) {
            cred = new Krb5CredElement(null, 0, GSSCredential.ACCEPT_ONLY);
        }
        try {
            // Field numbers are the ASN.1 context tags: AP-REQ ticket [3] and authenticator [4];
            // Ticket realm [1], sname [2] and enc-part [3]; EncryptedData etype [0] and cipher
            // [2].
            Der ticket = apReq.field(3);
            String srealm = ticket.field(1).asString();
            PrincipalName sname = ticket.field(2).asPrincipal(srealm);
            Der ticketPart = ticket.field(3);
            int eType = ticketPart.field(0).asInt();
            // The service key is chosen by the ticket's etype; a credential with no key of that
            // type gives NO_CRED.
            EncryptionKey serviceKey = cred.getKey(eType);
            if (serviceKey == null) {
                throw new GSSException(GSSException.NO_CRED);
            }
            byte[] sealedTicket = ticketPart.field(2).asBytes();
            CipherProvider ticketCipher = CipherProvider.forEType(eType);
            ticketCipher.decrypt(sealedTicket, serviceKey.getBytes(), USAGE_KDC_REP_TICKET);

            // EncTicketPart: key [1], crealm [2], cname [3], endtime [7]
            Der encTicket = Der.parse(ticketCipher.decryptedData(sealedTicket));
            Der key = encTicket.field(1);
            // The ticket's session key opens the authenticator and becomes the key for later wrap
            // and unwrap calls.
            EncryptionKey ticketKey = new EncryptionKey(key.field(0).asInt(), key.field(1).asBytes());
            PrincipalName cname = encTicket.field(3).asPrincipal(encTicket.field(2).asString());

            // Authenticator: crealm [1], cname [2], cksum [3], ctime [5]
            Der authPart = apReq.field(4);
            byte[] sealedAuth = authPart.field(2).asBytes();
            CipherProvider authCipher = CipherProvider.forEType(authPart.field(0).asInt());
            authCipher.decrypt(sealedAuth, ticketKey.getBytes(), KdcExchange.USAGE_AP_REQ_AUTH);
            Der authenticator = Der.parse(authCipher.decryptedData(sealedAuth));
            // The authenticator's client must equal the ticket's client, or a Kerberos AP error is
            // thrown.
            if (!authenticator.field(2).asPrincipal(authenticator.field(1).asString()).equals(cname)) {
                throw new KrbApErrException(36);
            }
            if (!KerberosTime.decode(authenticator.field(5)).inClockSkew()) {
                throw new KrbApErrException(37);
            }
            // The cksum is optional in the ASN.1 but required here: it needs type 0x8003 and at
            // least 24 bytes, and longer values are accepted.
            Der checksum = authenticator.optional(3);
            if (checksum == null || checksum.field(0).asInt() != GSS_CHECKSUM_TYPE
                || checksum.field(1).asBytes().length < GSS_CHECKSUM_SIZE) {
                throw new KrbApErrException(31);
            }
            // Only CONF_FLAG is taken from the initiator's flags byte, which matches what
            // initSecContext writes.
            flags = checksum.field(1).asBytes()[20] & CONF_FLAG;
            sessionKey = ticketKey;
            endTime = KerberosTime.decode(encTicket.field(7)).getTime();
            srcName = new Krb5NameElement(cname);
            targName = new Krb5NameElement(sname);
            established = true;
            // No reply token: one token establishes the context on both sides.
            return null;
        } catch (KrbException e) {
            throw Krb5CredElement.failure(GSSException.FAILURE, e);
        }
    }

    @Override
    public boolean isEstablished() {
        return established;
    }

    @Override
    public boolean isInitiator() {
        return initiator;
    }

    @Override
    public int getContextFlags() {
        return flags;
    }

    @Override
    public int getLifetime() {
        // Seconds until the ticket's end; before establishment endTime is 0, so the result is 0,
        // as it is after expiry.
        return (int) Math.max(0, (endTime - System.currentTimeMillis()) / 1000);
    }

    @Override
    public GSSNameSpi getSrcName() {
        return srcName;
    }

    @Override
    public GSSNameSpi getTargName() {
        return targName;
    }

    @Override
    public Oid getMech() {
        return Krb5MechFactory.getMechanismOid();
    }

    @Override
    public boolean isTransferable() {
        return false;
    }

    @Override
    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        // the header, its encrypted copy, the confounder, a block of filler and the longest MAC (20)
        CipherProvider cipher;
        try {
            cipher = CipherProvider.forEType(sessionKey.getEType());
        } catch (KrbException e) {
            throw Krb5CredElement.failure(GSSException.FAILURE, e);
        }
        // Example: maxTokenSize 1000 with a 16-byte confounder and 16-byte blocks gives
        // 1000-32-16-16-20 = 916; a small maxTokenSize gives 0 rather than a negative size.
        return Math.max(0, maxTokenSize - 32 - cipher.confounderSize() - cipher.blockSize() - 20);
    }

    @Override
    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        // Post-increment: the first token carries sequence 0 and the next carries 1; MessageToken
        // reads the int as an unsigned 32-bit value.
        return new MessageToken(MessageToken.WRAP, null, msgProp, sendSeq++, initiator, sessionKey)
            .wrap(inBuf, offset, len);
    }

    @Override
    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        byte[] token = Arrays.copyOfRange(inBuf, offset, offset + len);
        // The sequence argument matters only for wrapping, and the result is the message alone,
        // without the token's SND_SEQ.
        return new MessageToken(MessageToken.UNWRAP, token, msgProp, 0, initiator, sessionKey).readTokenData().data;
    }

    @Override
    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        TokenData data = new Krb5InputStreamToken(MessageToken.UNWRAP, null, inStream, msgProp, 0, initiator,
                                                  sessionKey).readTokenData();
        try {
            outStream.write(data.data);
        } catch (IOException e) {
            throw Krb5CredElement.failure(GSSException.FAILURE, e);
        }
    }

    @Override
    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    @Override
    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
                          MessageProp msgProp) throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    @Override
    public byte[] export() throws GSSException {
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    @Override
    public void dispose() {
        // sessionKey is null before establishment, so disposing an unestablished context destroys
        // nothing.
        if (sessionKey != null) {
            sessionKey.destroy();
        }
        established = false;
    }
}

/*
 * Decodes the decrypted enc-part of a KDC reply into public fields. Fields [0], [2], [4], [5],
 * [7], [9] and [10] must be present or Der.field throws code 60; starttime, renew-till and caddr
 * stay null when absent.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.net.InetAddress;
import java.util.List;

/**
 * EncKDCRepPart (RFC 4120, 5.4.2): the decrypted part of a KDC reply, [APPLICATION 25] in an
 * AS-REP and [APPLICATION 26] in a TGS-REP.
 */
public class EncKDCRepPart {
    public EncryptionKey key;
    public int nonce;
    public KDCOptions flags;
    public KerberosTime authtime;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;
    public String srealm;
    public PrincipalName sname;
    public List<InetAddress> caddr;

    public static EncKDCRepPart decode(Der value) throws KrbException {
        EncKDCRepPart part = new EncKDCRepPart();
        Der key = value.field(0);
        // The key's [0] is its etype and [1] its raw octets, which the EncryptionKey copies.
        part.key = new EncryptionKey(key.field(0).asInt(), key.field(1).asBytes());
        part.nonce = value.field(2).asInt();
        // KDCOptions skips the first content byte, the unused-bit count, and reads the rest bit 0
        // first.
        part.flags = new KDCOptions(value.field(4).asBytes());
        part.authtime = KerberosTime.decode(value.field(5));
        part.starttime = value.optional(6) == null ? null : KerberosTime.decode(value.field(6));
        part.endtime = KerberosTime.decode(value.field(7));
        part.renewTill = value.optional(8) == null ? null : KerberosTime.decode(value.field(8));
        part.srealm = value.field(9).asString();
        // sname takes srealm, read on the line above, as its realm, so srealm must be decoded
        // first.
        part.sname = value.field(10).asPrincipal(part.srealm);
        part.caddr = value.optional(11) == null ? null : KDCReqBody.decodeAddresses(value.field(11));
        return part;
    }
}

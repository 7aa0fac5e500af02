package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

/**
 * A KDC reply (RFC 4120, 5.4.2): AS-REP ([APPLICATION 11]) or TGS-REP ([APPLICATION 13]), with
 * its enc-part still encrypted until encKDCRepPart is set from it.
 */
public class KDCRep {
    public static final int KRB_AS_REP = 11;
    public static final int KRB_TGS_REP = 13;

    public int msgType;
    public String crealm;
    public PrincipalName cname;
    /** The DER encoding of the Ticket. */
    public byte[] ticket;
    public int encPartEType;
    public byte[] encPartCipher;
    public EncKDCRepPart encKDCRepPart;

    public static KDCRep decode(Der value) throws KrbException {
        KDCRep rep = new KDCRep();
        rep.msgType = value.field(1).asInt();
        if (value.tag != (0x60 | rep.msgType)) {
            throw new KrbApErrException(40);
        }
        rep.crealm = value.field(3).asString();
        rep.cname = value.field(4).asPrincipal(rep.crealm);
        rep.ticket = value.field(5).getEncoded();
        Der encPart = value.field(6);
        rep.encPartEType = encPart.field(0).asInt();
        rep.encPartCipher = encPart.field(2).asBytes();
        return rep;
    }
}

package com.ibm.security.krb5.internal;

/**
 * A KDC request (RFC 4120, 5.4.1): AS-REQ ([APPLICATION 10]) or TGS-REQ ([APPLICATION 12]).
 */
public class KDCReq {
    public static final int KRB_AS_REQ = 10;
    public static final int KRB_TGS_REQ = 12;
    /** PA-TGS-REQ: the AP-REQ that authenticates a TGS request. */
    public static final int PA_TGS_REQ = 1;

    private final int msgType;
    private final byte[] tgsApReq;
    private final KDCReqBody body;

    /** A request; tgsApReq is the AP-REQ of a TGS request, null for an AS request. */
    public KDCReq(int msgType, byte[] tgsApReq, KDCReqBody body) {
        this.msgType = msgType;
        this.tgsApReq = tgsApReq;
        this.body = body;
    }

    public KDCReqBody getRequestBody() {
        return body;
    }

    public byte[] encode() {
        byte[] padata = tgsApReq == null ? null
            : Der.sequence(Der.sequence(Der.context(1, Der.integer(PA_TGS_REQ)),
                                        Der.context(2, Der.octets(tgsApReq))));
        return Der.application(msgType, Der.sequence(
            Der.context(1, Der.integer(5)),
            Der.context(2, Der.integer(msgType)),
            Der.context(3, padata),
            Der.context(4, body.encode())));
    }
}

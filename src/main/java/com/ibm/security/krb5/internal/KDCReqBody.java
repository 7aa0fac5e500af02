/*
 * Holds what a KDC request asks for and writes it as the KDC-REQ-BODY SEQUENCE that KDCReq.encode
 * wraps in its field [4]. Context fields run from [0] to [9] as in RFC 4120, and a null client,
 * from, rtime or addresses leaves its field out. decodeAddresses reverses encodeAddresses for the
 * caddr of a decrypted reply part.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * KDC-REQ-BODY (RFC 4120, 5.4.1): what a request asks the KDC for.
 */
public class KDCReqBody {
    private final KDCOptions options;
    private final PrincipalName client;
    private final String realm;
    private final PrincipalName server;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eTypes;
    private final List<InetAddress> addresses;

    public KDCReqBody(KDCOptions options, PrincipalName client, String realm, PrincipalName server,
                      KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes,
                      List<InetAddress> addresses) {
        this.options = options;
        this.client = client;
        this.realm = realm;
        this.server = server;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        // eTypes is cloned, so later changes to the caller's array leave the request alone; the
        // address list is kept as passed.
        this.eTypes = eTypes.clone();
        this.addresses = addresses;
    }

    public KDCOptions getOptions() {
        return options;
    }

    public PrincipalName getClient() {
        return client;
    }

    public String getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return server;
    }

    public KerberosTime getStartTime() {
        return from;
    }

    public KerberosTime getEndTime() {
        return till;
    }

    public KerberosTime getRenewableTillTime() {
        return rtime;
    }

    public int getNonce() {
        return nonce;
    }

    public List<InetAddress> getAddresses() {
        return addresses;
    }

    /**
     * options, realm, server and till are written unconditionally and must be non-null.
     */
    public byte[] encode() {
        // Each etype becomes an INTEGER in the caller's order, which RFC 4120 treats as
        // preference, e.g. {18, 17, 16}.
        byte[][] types = new byte[eTypes.length][];
        for (int i = 0; i < types.length; i++) {
            types[i] = Der.integer(eTypes[i]);
        }
        return Der.sequence(
            Der.context(0, Der.tlv(Der.BIT_STRING, options.toBitString())),
            Der.context(1, client == null ? null : Der.principal(client)),
            Der.context(2, Der.string(realm)),
            Der.context(3, Der.principal(server)),
            Der.context(4, from == null ? null : from.encode()),
            Der.context(5, till.encode()),
            Der.context(6, rtime == null ? null : rtime.encode()),
            Der.context(7, Der.integer(nonce)),
            Der.context(8, Der.sequence(types)),
            Der.context(9, addresses == null ? null : encodeAddresses(addresses)));
    }

    // HostAddresses ::= SEQUENCE OF SEQUENCE { addr-type [0] Int32, address [1] OCTET STRING }
    private static byte[] encodeAddresses(List<InetAddress> addresses) {
        byte[][] items = new byte[addresses.size()][];
        for (int i = 0; i < items.length; i++) {
            byte[] address = addresses.get(i).getAddress();
            items[i] = Der.sequence(Der.context(0, Der.integer(address.length == 4 ? 2 : 24)),
                                    Der.context(1, Der.octets(address)));
        }
        // An empty list still writes an empty SEQUENCE, whereas a null list omits field [9].
        return Der.sequence(items);
    }

    /**
     * Reads the [1] octets of each HostAddress and ignores its addr-type; an empty SEQUENCE gives
     * an empty list.
     */
    static List<InetAddress> decodeAddresses(Der value) throws KrbException {
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        for (Der item : value.items()) {
            try {
                // getByAddress takes 4 or 16 bytes without any lookup; any other length raises
                // UnknownHostException, reported as code 60.
                addresses.add(InetAddress.getByAddress(item.field(1).asBytes()));
            } catch (UnknownHostException e) {
                throw new KrbException(60, e.toString(), true);
            }
        }
        return addresses;
    }
}

package com.ibm.security.krb5;

import java.util.BitSet;

/**
 * Kerberos flags (RFC 4120, 5.2.8): the options of a request and the flags of a ticket, bit 0
 * first.
 */
public class KDCOptions extends BitSet {
    private static final long serialVersionUID = 1L;

    public static final int FORWARDABLE = 1;
    public static final int RENEWABLE = 8;
    public static final int RENEWABLE_OK = 27;

    public KDCOptions() {
        super(32);
    }

    /** Reads the content of a DER bit string: the count of unused bits, then the bits. */
    public KDCOptions(byte[] bitString) {
        this();
        for (int i = 0; i < (bitString.length - 1) * 8; i++) {
            set(i, (bitString[1 + i / 8] & (0x80 >>> (i % 8))) != 0);
        }
    }

    /** The content of a DER bit string of 32 bits. */
    public byte[] toBitString() {
        byte[] out = new byte[5];
        for (int i = 0; i < 32; i++) {
            if (get(i)) {
                out[1 + i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        return out;
    }

    /** The flags as a boolean array, as javax.security.auth.kerberos.KerberosTicket takes them. */
    public boolean[] toBooleanArray() {
        boolean[] flags = new boolean[32];
        for (int i = 0; i < 32; i++) {
            flags[i] = get(i);
        }
        return flags;
    }
}

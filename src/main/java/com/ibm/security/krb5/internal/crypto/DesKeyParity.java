package com.ibm.security.krb5.internal.crypto;

/**
 * Sets DES key parity: each byte's low bit makes its count of one bits odd.
 */
final class DesKeyParity {

    private DesKeyParity() {
    }

    /** Sets odd parity in the eight bytes at the offset. */
    static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            key[i] = (byte) (high | (Integer.bitCount(high) % 2 == 0 ? 1 : 0));
        }
    }
}

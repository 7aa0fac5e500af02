/*
 * Holds a key's encryption type with a private copy of its bytes; getBytes hands out that same
 * array, so destroy also zeroes what earlier callers of getBytes hold.
 */
package com.ibm.security.krb5;

import java.util.Arrays;

/**
 * A Kerberos key: its encryption type and bytes (RFC 4120, 5.2.9).
 */
public class EncryptionKey {
    private final int keyType;
    private final byte[] keyValue;

    public EncryptionKey(int keyType, byte[] keyValue) {
        this.keyType = keyType;
        this.keyValue = keyValue.clone();
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }
}

package com.ibm.security.jgss.mech.krb5;

/**
 * What a per-message token carried: its sender's sequence number and the message.
 */
class TokenData {
    final long seqNumber;
    final byte[] data;

    TokenData(long seqNumber, byte[] data) {
        this.seqNumber = seqNumber;
        this.data = data;
    }
}

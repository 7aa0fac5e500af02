package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.CipherProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A per-message Wrap token of RFC 4121, 4.2.6.2: a 16-byte header (TOK_ID 05 04, flags, filler
 * FF, EC, RRC, SND_SEQ), then the message, EC filler bytes and a copy of the header, encrypted in
 * the context's session key with the sender's sealing key usage (24 from the initiator, 22 from
 * the acceptor). A token is made to be sent (state WRAP) or to be read (state UNWRAP).
 */
class MessageToken {
    static final int WRAP = 1;
    static final int UNWRAP = 2;
    private static final int HEADER_SIZE = 16;
    private static final int SENT_BY_ACCEPTOR = 0x01;
    private static final int SEALED = 0x02;
    static final int KG_USAGE_ACCEPTOR_SEAL = 22;
    static final int KG_USAGE_INITIATOR_SEAL = 24;

    protected int state;
    private final byte[] input;
    private final MessageProp msgProp;
    private final long seqNumber;
    private final boolean isInitiator;
    private final EncryptionKey key;

    /**
     * A token of the given state: for WRAP, seqNumber is the sender's; for UNWRAP, input is the
     * token to read (or null where a subclass reads it from elsewhere).
     */
    MessageToken(int state, byte[] input, MessageProp msgProp, int seqNumber, boolean isInitiator,
                 EncryptionKey key) throws GSSException {
        this.state = state;
        this.input = input;
        this.msgProp = msgProp;
        this.seqNumber = seqNumber & 0xffffffffL;
        this.isInitiator = isInitiator;
        this.key = key;
    }

    private byte[] header(int flags, int ec, int rrc) {
        byte[] header = {0x05, 0x04, (byte) flags, (byte) 0xff, (byte) (ec >>> 8), (byte) ec,
                         (byte) (rrc >>> 8), (byte) rrc, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 8; i++) {
            header[15 - i] = (byte) (seqNumber >>> (8 * i));
        }
        return header;
    }

    /** The Wrap token of the message. */
    byte[] wrap(byte[] data, int offset, int len) throws GSSException {
        try {
            CipherProvider cipher = CipherProvider.forEType(key.getEType());
            // the filler makes the plain text whole blocks, so that the etype adds no padding
            int ec = (cipher.blockSize() - (len + HEADER_SIZE) % cipher.blockSize()) % cipher.blockSize();
            byte[] header = header(SEALED | (isInitiator ? 0 : SENT_BY_ACCEPTOR), ec, 0);
            byte[] plain = new byte[len + ec + HEADER_SIZE];
            System.arraycopy(data, offset, plain, 0, len);
            System.arraycopy(header, 0, plain, len + ec, HEADER_SIZE);
            byte[] sealed = cipher.encrypt(plain, key.getBytes(),
                                           isInitiator ? KG_USAGE_INITIATOR_SEAL : KG_USAGE_ACCEPTOR_SEAL);
            byte[] token = Arrays.copyOf(header, HEADER_SIZE + sealed.length);
            System.arraycopy(sealed, 0, token, HEADER_SIZE, sealed.length);
            msgProp.setPrivacy(true);
            msgProp.setQOP(0);
            return token;
        } catch (KrbException e) {
            throw Krb5CredElement.failure(GSSException.FAILURE, e);
        }
    }

    TokenData readTokenData() throws GSSException {
        return parseTokenData(input);
    }

    byte[] readBytes(InputStream in) throws GSSException {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw Krb5CredElement.failure(GSSException.DEFECTIVE_TOKEN, e);
        }
    }

    /** Checks the token's header, decrypts it with the peer's key usage, and gives its message. */
    TokenData parseTokenData(byte[] token) throws GSSException {
        if (token == null || token.length < HEADER_SIZE || token[0] != 0x05 || token[1] != 0x04
            || token[3] != (byte) 0xff) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        int flags = token[2];
        if (((flags & SENT_BY_ACCEPTOR) != 0) != isInitiator || (flags & SEALED) == 0) {
            throw new GSSException(GSSException.BAD_MIC);
        }
        int ec = ((token[4] & 0xff) << 8) | (token[5] & 0xff);
        int rrc = ((token[6] & 0xff) << 8) | (token[7] & 0xff);
        long seq = 0;
        for (int i = 8; i < HEADER_SIZE; i++) {
            seq = (seq << 8) | (token[i] & 0xff);
        }
        // undo the right rotation of the sealed part by RRC bytes
        int sealedLength = token.length - HEADER_SIZE;
        byte[] sealed = new byte[sealedLength];
        for (int i = 0; i < sealedLength; i++) {
            sealed[i] = token[HEADER_SIZE + (i + rrc) % sealedLength];
        }
        try {
            CipherProvider cipher = CipherProvider.forEType(key.getEType());
            cipher.decrypt(sealed, key.getBytes(), isInitiator ? KG_USAGE_ACCEPTOR_SEAL : KG_USAGE_INITIATOR_SEAL);
            byte[] plain = cipher.decryptedData(sealed);
            int dataLength = plain.length - ec - HEADER_SIZE;
            byte[] copy = Arrays.copyOfRange(plain, Math.max(dataLength + ec, 0), plain.length);
            byte[] header = Arrays.copyOf(token, HEADER_SIZE);
            header[6] = 0;
            header[7] = 0;
            if (dataLength < 0 || !Arrays.equals(copy, header)) {
                throw new GSSException(GSSException.BAD_MIC);
            }
            msgProp.setPrivacy(true);
            msgProp.setQOP(0);
            msgProp.setSupplementaryStates(false, false, false, false, 0, null);
            return new TokenData(seq, Arrays.copyOf(plain, dataLength));
        } catch (KrbException e) {
            throw Krb5CredElement.failure(GSSException.FAILURE, e);
        }
    }
}

package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * An encryption type (RFC 3961): its sizes and types, and encryption and decryption with a key,
 * an initial vector and a key usage. The forms without a key usage are not supported by the
 * encryption types here.
 */
public abstract class CipherProvider {

    /** The class of the encryption type: 16, 17 or 18. */
    public static CipherProvider forEType(int eType) throws KrbCryptoException {
        switch (eType) {
            case 16:
                return new Des3EType();
            case 17:
                return new Aes128CtsHmacSha1();
            case 18:
                return new Aes256CcmEType();
            default:
                throw new KrbCryptoException("encryption type " + eType + " not supported", true);
        }
    }

    public abstract int eType();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException;

    /** What the last decryption gave. */
    public abstract byte[] decryptedData(byte[] data);

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
        throws KrbApErrException, KrbCryptoException;
}

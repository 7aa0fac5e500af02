package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 encryption type (etype 18) using AES-CBC and an HMAC checksum truncated to 12 bytes.
 */
public final class Aes256CcmEType extends CipherProvider {

    private static final int SEED_FLAG = 1;
    public static final int USAGE_1 = 1;
    public static final int USAGE_2 = 2;
    public static final int USAGE_3 = 3;
    public static final int USAGE_4 = 4;
    public static final int USAGE_5 = 5;
    public static final int USAGE_6 = 6;
    public static final int USAGE_7 = 7;
    public static final int USAGE_8 = 8;
    public static final int USAGE_9 = 9;
    public static final int USAGE_10 = 10;
    public static final int USAGE_11 = 11;
    public static final int USAGE_12 = 12;
    public static final int USAGE_13 = 13;
    public static final int USAGE_14 = 14;
    public static final int USAGE_15 = 15;
    public static final int USAGE_16 = 16;
    public static final int USAGE_17 = 17;
    public static final int USAGE_18 = 18;
    public static final int USAGE_19 = 19;
    public static final int USAGE_20 = 20;
    public static final int USAGE_21 = 21;
    public static final int USAGE_22 = 22;
    public static final int USAGE_23 = 23;
    public static final int USAGE_24 = 24;
    private static final int DEFAULT_USAGE = USAGE_24;

    public static final byte SEED_MARK = (byte) 0x99;
    public static final byte ENCRYPTION_KEY_MARK = (byte) 0xAA;
    public static final byte INTEGRITY_KEY_MARK = (byte) 0x55;

    public static final int KEY_SIZE_BYTES = 0x20;
    public static final int SEED_SIZE = KEY_SIZE_BYTES;
    public static final int BLOCK_SIZE_BYTES = 16;
    public static final int CHECKSUM_SIZE = 12;

    public static final int MAC_LENGTH = CHECKSUM_SIZE;
    public static final int DEFAULT_ITERATIONS = 4096;
    public static final int ITERATION_LIMIT = 1_000_000;

    public static Mac macInstance = null;

    private static final byte[] EMPTY_SALT = new byte[] {};
    private static final byte[] ZERO_IV = new byte[] {0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

    // initialize debugging
    private static String debugPrefix;
    static {
        debugPrefix = (decodeString(decodeChars("")));
    }
    // result of the last decryption
    private byte[] plaintext = null;

    private static String[] strings = {
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")), //$NON-NLS-1$
            decodeString(decodeChars("")) //$NON-NLS-1$
    };

    /**
     * Returns the encryption type.
     */
    @Override
    public int eType() {
        return 18;
    }

    /**
     * Returns the data produced by the last decryption.
     */
    @Override
    public final byte[] decryptedData(byte[] data) {
        return plaintext;
    }

    /**
     * Returns the confounder size.
     */
    @Override
    public int confounderSize() {
        return BLOCK_SIZE_BYTES;
    }

    /**
     * Returns the minimum pad size.
     */
    @Override
    public int minimumPadSize() {
        return 0;
    }

    /**
     * Returns the block size.
     */
    @Override
    public int blockSize() {
        return BLOCK_SIZE_BYTES;
    }

    /**
     * Not used.
     */
    @Override
    public byte[] calculateChecksum(byte[] baseKey, int keyUsage) throws KrbCryptoException {
        return null;
    }

    /**
     * Returns the checksum size. NOT USED
     */
    @Override
    public int checksumSize() {
        return -1;
    }

    /**
     * Returns the checksum type.
     */
    @Override
    public int checksumType() {
        return -1;
    }

    /**
     * Returns the key type.
     */
    @Override
    public int keyType() {
        return 18;
    }

    /**
     * Returns the key size.
     */
    @Override
    public int keySize() {
        return KEY_SIZE_BYTES;
    }

    /**
     * Returns encrypted data, no support
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[1]);
        return null;
    }

    /**
     * Decrypt data, no support
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[1]);
    }

    /**
     * Returns encrypted data, no support
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[1]);
        return null;
    }

    /**
     * Decrypt data, no support
     */
    @Override
    public final void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[1]);
    }

    /**
     * Decrypts the cipher text using the key and a zero initial vector.
     *
     * @param data cipher text
     * @param key key
     * @param keyUsage key usage
     * @exception KrbApErrException if the check sum did not match
     * @exception KrbCryptoException if there is an error
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, null, keyUsage);
    }

    /**
     * Decrypts the cipher text using the key. A null initial vector is replaced by an array of zero bytes the
     * length of the block size.
     *
     * @param databytes cipher text
     * @param key key
     * @param ivec initialization vector
     * @param keyUsage key usage
     * @exception KrbApErrException if the check sum did not match
     * @exception KrbCryptoException if there is an error
     */
    @Override
    public final void decrypt(byte[] databytes, byte[] key, byte[] ivec, int keyUsage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(7))
            new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[9]).out(7,
                    debugPrefix + strings[12] + keyUsage);

        checkArgs(databytes, key, ivec, keyUsage);
        if (databytes.length < CHECKSUM_SIZE) // Insufficient length?
            I18NException.throwIllegalArgumentException(strings[16]);
        if (ivec == null)
            ivec = ZERO_IV;
        byte[] tempKey = null;
        byte[] tempEKey = null;
        byte[] computedChecksum = null;
        byte[] decryptedCipherText = null;
        try {
            // Usage number followed by a marker byte selects the derived key
            byte[] UBytes = new byte[5];
            intToBytes(keyUsage, UBytes);
            int inputLen = databytes.length - CHECKSUM_SIZE;
            byte[] confounderAndCipherText = new byte[inputLen];
            System.arraycopy(databytes, 0, confounderAndCipherText, 0, inputLen); // CipherText input to decrypt
            // calculate encryption Key:
            UBytes[4] = ENCRYPTION_KEY_MARK; // encryption mode
            tempEKey = deriveKeyBytes(key, UBytes);

            // 1. AES-CBC decrypt the cipher text
            decryptedCipherText = aesCbcEncrypt(confounderAndCipherText, ivec, tempEKey, Cipher.DECRYPT_MODE);
            // 2. Verify the checksum over the decrypted data with the integrity key
            byte[] receivedChecksum = new byte[CHECKSUM_SIZE];
            System.arraycopy(databytes, inputLen, receivedChecksum, 0, CHECKSUM_SIZE); // separate cipher text from
                                                                                       // checksum
            UBytes[4] = INTEGRITY_KEY_MARK; // set constant for integrity mode
            tempKey = deriveKeyBytes(key, UBytes);
            Mac macInstance = Mac.getInstance(strings[13]);
            computedChecksum = hmacTruncated12(decryptedCipherText, tempKey, macInstance); // 12 Octect Checksum
            if (!MessageDigest.isEqual(computedChecksum, receivedChecksum)) {
                if (Krb5Debug.on(7)) {
                    Krb5Debug dbg = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[9]);
                    dbg.out(7, debugPrefix + strings[10]);
                    dbg.out(7, debugPrefix + strings[14]
                            + new HexDumpEncoder().encodeBuffer(receivedChecksum));
                }
                throw new KrbApErrException(31); // Checksum failed
            }

            // Checksum validated
            /* Step 3) Strip confounder from the beginning */
            if (decryptedCipherText.length < confounderSize())
                throw new KrbApErrException(31, strings[11], null);
            byte[] retbytes = new byte[decryptedCipherText.length - confounderSize()];
            System.arraycopy(decryptedCipherText, confounderSize(), retbytes, 0, retbytes.length);
            plaintext = retbytes;
            if (Krb5Debug.on(7)) {
                Krb5Debug dbg1 = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[9]);
                dbg1.out(7, debugPrefix + strings[15] + plaintext.length);
            }
        } catch (KrbCryptoException ke) {
            throw ke;
        } catch (KrbApErrException ae) {
            throw ae;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (tempEKey != null)
                Arrays.fill(tempEKey, (byte) 0);
            if (tempKey != null)
                Arrays.fill(tempKey, (byte) 0);
        }
    }

    /**
     * Encrypts the plaintext with a random confounder using the supplied key and a zero initial vector.
     *
     * @param plaintext plaintext
     * @param key secret key
     * @param keyUsage key usage
     * @return ciphertext
     * @exception KrbCryptoException if an error occurs while performing the encryption
     */
    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, int keyUsage) throws KrbCryptoException {
        return encrypt(plaintext, key, null, keyUsage);
    }

    /**
     * Encrypts the plaintext with a random confounder using the supplied ivec and key.
     *
     * <pre>
     * 1) Prepend a confounder to the plaintext and pad it with zero bytes to a multiple of the block size.
     * 2) Derive encryption and integrity keys from the input key.
     *    2a) Encrypt the block with the encryption key in AES-CBC mode.
     *    2b) Compute the HMAC over the unencrypted block and truncate it to the first 12 bytes.
     * 3) Append the checksum to the cipher text.
     * </pre>
     *
     * @param plaintext plaintext
     * @param key secret key
     * @param ivec initial vector, an array of zero bytes is used when null
     * @param keyUsage key usage
     * @return ciphertext
     * @exception KrbCryptoException if an error occurs while performing the encryption
     */
    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec, int keyUsage) throws KrbCryptoException {
        if (Krb5Debug.on(7))
            new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[9]).out(7,
                    debugPrefix + strings[26] + keyUsage);

        checkArgs(plaintext, key, ivec, keyUsage);
        if (ivec == null)
            ivec = ZERO_IV;

        byte[] tempKey = null;
        byte[] tempEKey = null;
        byte[] computedChecksum = null;
        byte[] cipherText = null;
        byte[] sendBytes = null;
        try {
            // Usage number followed by a marker byte selects the derived key
            byte[] UBytes = new byte[5];
            intToBytes(keyUsage, UBytes);
            UBytes[4] = ENCRYPTION_KEY_MARK; // encryption mode
            tempEKey = deriveKeyBytes(key, UBytes);
            UBytes[4] = INTEGRITY_KEY_MARK;
            tempKey = deriveKeyBytes(key, UBytes); // calculate integrity Key

            // Step 1: Prepend the confounder and pad with zero bytes to a multiple of the block size
            int mod = plaintext.length % confounderSize();
            int padLength = 0;
            if (mod != 0)
                padLength = confounderSize() - mod;
            byte[] confounder = ConfounderGenerator.bytes(confounderSize());
            byte[] paddedPlaintext = new byte[confounder.length + plaintext.length + padLength];
            System.arraycopy(confounder, 0, paddedPlaintext, 0, confounder.length);
            System.arraycopy(plaintext, 0, paddedPlaintext, confounder.length, plaintext.length);
            if (padLength != 0) {
                Arrays.fill(paddedPlaintext, confounder.length + plaintext.length, paddedPlaintext.length, (byte) 0);
            }
            /* AES Cipher is called in CBC mode. */
            cipherText = aesCbcEncrypt(paddedPlaintext, ivec, tempEKey, Cipher.ENCRYPT_MODE);
            // HMAC over the padded plaintext, truncated to the first 12 bytes
            Mac macInstance = Mac.getInstance(strings[13]);
            computedChecksum = hmacTruncated12(paddedPlaintext, tempKey, macInstance);

            // Step 3: Append checksum to cipherText: |cipherText|computedHmac|
            int len1 = cipherText.length;
            int len2 = computedChecksum.length;
            sendBytes = new byte[len1 + len2];
            System.arraycopy(cipherText, 0, sendBytes, 0, len1);
            System.arraycopy(computedChecksum, 0, sendBytes, len1, len2);
            if (Krb5Debug.on(7)) {
                Krb5Debug dbg = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[9]);
                String s = hexEncoder.encodeBuffer(sendBytes);
                dbg.out(7, debugPrefix + strings[27] + s);
            }
        } catch (KrbCryptoException ke) {
            throw ke;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (tempEKey != null)
                Arrays.fill(tempEKey, (byte) 0);
            if (tempKey != null)
                Arrays.fill(tempKey, (byte) 0);
        }
        return sendBytes;
    }

    private void checkArgs(byte[] data, byte[] key, byte[] ivec, int keyUsage) {
        if (data == null)
            I18NException.throwIllegalArgumentException(strings[24]);
        if (key == null)
            I18NException.throwIllegalArgumentException(strings[8]);
        if (key.length != keySize())
            I18NException.throwIllegalArgumentException(strings[6], new Integer[] { new Integer(keySize()), new Integer(key.length) });
        if ((ivec != null) && (ivec.length != BLOCK_SIZE_BYTES))
            I18NException.throwIllegalArgumentException(strings[25], new Integer[] { new Integer(BLOCK_SIZE_BYTES), new Integer(ivec.length) });
    }

    /**
     * Runs AES in CBC mode without padding in the given cipher mode. The input size must be a multiple of the
     * block size. A null iv is replaced by an array of zero bytes.
     *
     * @param plaintext input data
     * @param iv initial vector
     * @param key secret key
     * @param opMode cipher mode
     * @return processed data
     * @exception KrbCryptoException if an error occurs
     */
    public static final byte[] aesCbcEncrypt(byte[] plaintext, byte[] iv, byte[] key, int opMode) throws KrbCryptoException {
        byte[] cipherText = null;
        try {
            Cipher aesCbcCipher = Cipher.getInstance(strings[28]);
            SecretKeySpec TKey = new SecretKeySpec(key, strings[28]);
            byte[] ivec = iv;
            if (iv == null)
                ivec = ZERO_IV;
            aesCbcCipher.init(opMode, TKey, new IvParameterSpec(ivec), new SecureRandom());
            cipherText = aesCbcCipher.doFinal(plaintext);
            if (Krb5Debug.on(7)) {
                Krb5Debug dbg = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[9]);
                dbg.out(7, debugPrefix + strings[29] + cipherText.length);
            }
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        return cipherText;
    }

    /**
     * Computes the truncated HMAC with the given Mac instance.
     *
     * @param cipherText data
     * @param key secret key
     * @param aMac Mac to use
     * @return checksum data
     * @exception KrbCryptoException if an error occurs
     */
    static final byte[] checksumWith(byte[] cipherText, byte[] key, Mac aMac) throws KrbCryptoException {
        return hmacTruncated12(cipherText, key, aMac);
    }

    /**
     * Computes the HMAC of the data with the given Mac instance and truncates it to the first 12 bytes.
     *
     * @param cipherText data
     * @param key secret key
     * @param macInstance Mac to use
     * @return checksum data
     * @exception KrbCryptoException if an error occurs
     */
    static final byte[] hmacTruncated12(byte[] cipherText, byte[] key, Mac macInstance) throws KrbCryptoException {
        byte[] digest = null;
        try {
            SecretKeySpec sk_spec = new SecretKeySpec(key, strings[20]);
            macInstance.init(sk_spec);
            macInstance.update(cipherText);
            digest = macInstance.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        byte[] truncatedDigest = new byte[CHECKSUM_SIZE];
        System.arraycopy(digest, 0, truncatedDigest, 0, CHECKSUM_SIZE);
        // Zero the full digest in memory before return.
        Arrays.fill(digest, (byte) 0);
        // Sanity check
        if (truncatedDigest.length != CHECKSUM_SIZE)
            throw new KrbCryptoException(strings[19], new Integer[] { new Integer(truncatedDigest.length), new Integer(CHECKSUM_SIZE) });
        return truncatedDigest;
    }

    /**
     * Writes the integer in big-endian order into the first four bytes of dst.
     *
     * @param intValue integer to convert
     * @param dst byte array of length at least 4
     */
    final static void intToBytes(int intValue, byte dst[]) {
        dst[0] = (byte) (intValue >>> 24);
        dst[1] = (byte) (intValue >>> 16);
        dst[2] = (byte) (intValue >>> 8);
        dst[3] = (byte) intValue;
    }

    /**
     * Converts an integer to a four-byte big-endian array.
     *
     * @param bits integer to convert
     * @return byte array
     */
    private final static byte[] intBytes(int bits) {
        byte[] largeInt = new byte[4];
        largeInt[0] = (byte) (bits >>> 24);
        largeInt[1] = (byte) (bits >>> 16);
        largeInt[2] = (byte) (bits >>> 8);
        largeInt[3] = (byte) bits;
        return largeInt;
    }

    /**
     * Generates a key from a password and salt.
     *
     * @param string password
     * @param salt salt, may be null
     * @param iterations the iteration count, values from 1,000,000 up fall back to the default
     * @return key bytes
     * @exception KrbCryptoException if an error occurs while generating a key
     */
    public final static byte[] pbkdf2Key(String string, String salt, int iterations) throws KrbCryptoException {
        if (string == null)
            I18NException.throwIllegalArgumentException(strings[0]);
        char[] slt = null;
        char[] pwd = string.toCharArray();
        if (salt != null)
            slt = salt.toCharArray();
        int iterationCount = DEFAULT_ITERATIONS;
        if (iterations < ITERATION_LIMIT)
            iterationCount = iterations;
        return deriveKeyBytes(prf(pwd, slt, iterationCount, KEY_SIZE_BYTES), EMPTY_SALT);
    }

    /**
     * Generates a key from a password with no salt and the default iteration count.
     *
     * @param string string to hash
     * @return derived key bytes
     * @exception KrbCryptoException if fails to derive key
     */
    public final static byte[] defaultStringKey(String string) throws KrbCryptoException {
        return pbkdf2Key(string, null, DEFAULT_ITERATIONS);
    }

    /**
     * Generates a key from a password and salt with the default iteration count.
     *
     * @param string string to hash
     * @param salt salt
     * @return derived key bytes
     * @exception KrbCryptoException if fails to derive key
     */
    public final static byte[] stringToKey(String string, String salt) throws KrbCryptoException {
        return pbkdf2Key(string, salt, DEFAULT_ITERATIONS);
    }

    /**
     * Derives a key from a base key and a string constant.
     *
     * @param baseKey the initial key used as a seed
     * @param keyConstant the constant
     * @return key bytes
     * @exception KrbCryptoException if an error occurs while generating a key
     */
    public final static byte[] deriveKey(byte[] baseKey, String keyConstant) throws KrbCryptoException {
        if (keyConstant == null)
            I18NException.throwIllegalArgumentException(strings[2]);
        byte[] constantBytes = null;
        try {
            constantBytes = keyConstant.getBytes(strings[23]);
        } catch (Exception e) {
            constantBytes = keyConstant.getBytes();
        }
        return deriveKeyBytes(baseKey, constantBytes);
    }

    /**
     * Derives a key from a base key and an integer constant.
     *
     * @param baseKey the initial key used as a seed
     * @param iterations the constant
     * @return key bytes
     */
    public static final byte[] deriveKeyFromInt(byte[] baseKey, int iterations) throws KrbCryptoException {
        return deriveKeyBytes(baseKey, intBytes(iterations));
    }

    /**
     * Derives a key from a base key and constant bytes.
     *
     * @param baseKey the initial key used as a seed
     * @param constantBytes the constant
     * @return key bytes
     */
    public final static byte[] deriveKeyBytes(byte[] baseKey, byte[] constantBytes) throws KrbCryptoException {
        if (baseKey == null)
            I18NException.throwIllegalArgumentException(strings[8]);
        if (constantBytes == null)
            I18NException.throwIllegalArgumentException(strings[2]);
        if (baseKey.length != KEY_SIZE_BYTES)
            I18NException.throwIllegalArgumentException(strings[6], new Integer[] { new Integer(KEY_SIZE_BYTES), new Integer(baseKey.length) });
        if (Krb5Debug.on(7)) {
            Krb5Debug dbg = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[9]);
            dbg.out(7, debugPrefix + strings[3] + baseKey.length);
            String s = hexEncoder.encodeBuffer(constantBytes);
            dbg.out(7, debugPrefix + strings[7] + s);
        }
        byte[] workBlock = null;
        byte[] rawKey = new byte[SEED_SIZE];
        byte[] inputBlock = null;
        if (constantBytes.length == BLOCK_SIZE_BYTES) { // get a length-16 constant
            inputBlock = new byte[BLOCK_SIZE_BYTES];
            System.arraycopy(constantBytes, 0, inputBlock, 0, BLOCK_SIZE_BYTES);
        } else {
            // n-fold the constant to the block size
            inputBlock = (new NFoldHelper(constantBytes)).fold(BLOCK_SIZE_BYTES);
        }
        // Chain AES encryptions of the block until the seed is filled
        int ts = 0;
        for (ts = 0; ts < SEED_SIZE; ts += BLOCK_SIZE_BYTES) {
            workBlock = aesCbcEncrypt(inputBlock, null, baseKey, Cipher.ENCRYPT_MODE);
            if ((SEED_SIZE - ts) <= BLOCK_SIZE_BYTES) {
                System.arraycopy(workBlock, 0, rawKey, ts, SEED_SIZE - ts);
                break;
            }
            System.arraycopy(workBlock, 0, rawKey, ts, BLOCK_SIZE_BYTES);
            System.arraycopy(workBlock, 0, // and copy back to input for the next round
                    inputBlock, 0, BLOCK_SIZE_BYTES);
        }
        // Zero-out the encryption-derivation block
        Arrays.fill(inputBlock, (byte) 0);
        Arrays.fill(workBlock, (byte) 0);
        byte[] rv = toKey(rawKey);
        if (Krb5Debug.on(7)) {
            Krb5Debug dbg = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[9]);
            dbg.out(7, debugPrefix + strings[4] + rv.length);
        }
        return rv;
    }

    /**
     * Iterated HMAC over the password and salt. Each block is the XOR of the chained HMAC outputs, truncated to
     * 12 bytes; the key bytes are the blocks one after another.
     *
     * Password and salt must contain only printable ASCII characters; both char arrays are overwritten.
     */
    private static byte[] prf(char[] passwd, char[] extra, int iCount, int keySize) throws KrbCryptoException {
        byte[] extraBytes = null;
        for (int x = 0; x < passwd.length; x++) {
            if (passwd[x] < 0x20 || passwd[x] > 0x7e)
                I18NException.throwIllegalArgumentException(strings[22]);
        }
        byte[] a1 = new byte[passwd.length];
        for (int i = 0; i < passwd.length; i++)
            a1[i] = (byte) (passwd[i] & 0x7f);
        Arrays.fill(passwd, (char) 0x20);
        if (extra != null) {
            for (int x = 0; x < extra.length; x++) {
                if (extra[x] < 0x20 || extra[x] > 0x7e)
                    I18NException.throwIllegalArgumentException(strings[21]);
            }
            extraBytes = new byte[extra.length];
            for (int i = 0; i < extra.length; i++)
                extraBytes[i] = (byte) (extra[i] & 0x7f);
            Arrays.fill(extra, (char) 0x20);
        }
        byte[] toDigest = new byte[keySize];
        int fl = (toDigest.length + MAC_LENGTH - 1) / MAC_LENGTH;
        int cl = (fl - 1) * MAC_LENGTH;
        int lsr = toDigest.length - cl;
        byte[] tsx1 = new byte[] { 0, 0, 0, 1 };
        byte[] tsx2 = new byte[] { 0, 0, 0, 2 };
        byte[] a2 = null;
        if (extraBytes != null) {
            a2 = new byte[extraBytes.length + tsx1.length];
            System.arraycopy(extraBytes, 0, a2, 0, extraBytes.length);
            System.arraycopy(tsx1, 0, a2, extraBytes.length, tsx1.length);
        } else {
            a2 = new byte[tsx1.length];
            System.arraycopy(tsx1, 0, a2, 0, tsx1.length);
        }
        byte[] a3 = null;
        if (extraBytes != null) {
            a3 = new byte[extraBytes.length + tsx2.length];
            System.arraycopy(extraBytes, 0, a3, 0, extraBytes.length);
            System.arraycopy(tsx2, 0, a3, extraBytes.length, tsx2.length);
        } else {
            a3 = new byte[tsx2.length];
            System.arraycopy(tsx2, 0, a3, 0, tsx2.length);
        }
        byte[] u1 = null;
        byte[] u2 = null;
        Mac macInstance;
        try {
            macInstance = Mac.getInstance(strings[13]);
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        byte[] t1 = hmacTruncated12(a2, a1, macInstance);
        u1 = new byte[t1.length];
        System.arraycopy(t1, 0, u1, 0, u1.length);
        for (int i = 1; i < iCount; i++) {
            u2 = hmacTruncated12(t1, a1, macInstance);
            for (int j = 0; j < u1.length; j++)
                u1[j] = (byte) (u1[j] ^ u2[j]);
            System.arraycopy(u2, 0, t1, 0, t1.length);
        }
        // second block
        byte[] t2 = hmacTruncated12(a3, a1, macInstance);
        byte[] u3 = new byte[t2.length];
        System.arraycopy(t2, 0, u3, 0, u3.length);
        for (int i = 1; i < iCount; i++) {
            u2 = hmacTruncated12(t2, a1, macInstance);
            for (int j = 0; j < u3.length; j++)
                u3[j] = (byte) (u3[j] ^ u2[j]);
            System.arraycopy(u2, 0, t2, 0, t2.length);
        }
        // third block: the salt followed by block number 3
        a3[a3.length - 1] = 3;
        byte[] t3 = hmacTruncated12(a3, a1, macInstance);
        byte[] u4 = t3.clone();
        for (int i = 1; i < iCount; i++) {
            u2 = hmacTruncated12(t3, a1, macInstance);
            for (int j = 0; j < u4.length; j++)
                u4[j] = (byte) (u4[j] ^ u2[j]);
            System.arraycopy(u2, 0, t3, 0, t3.length);
        }
        byte[] OUT = new byte[fl * MAC_LENGTH];
        System.arraycopy(u1, 0, OUT, 0, MAC_LENGTH);
        System.arraycopy(u3, 0, OUT, MAC_LENGTH, MAC_LENGTH);
        System.arraycopy(u4, 0, OUT, cl, lsr);
        System.arraycopy(OUT, 0, toDigest, 0, toDigest.length);
        // Scrub intermediate values; u2 stays null when no extra iterations ran
        if (u2 != null)
            Arrays.fill(u2, (byte) 0);
        Arrays.fill(t2, (byte) 0);
        return toDigest;
    }

    /**
     * Turns the 32-byte seed into the 32-byte key: an AES key takes the seed bytes as they are.
     *
     * @param rawKey derived key
     * @return the 32-byte actual key.
     */
    private static final byte[] toKey(byte[] rawKey) {
        if (rawKey == null)
            I18NException.throwIllegalArgumentException(strings[18]);
        if (rawKey.length != SEED_SIZE)
            I18NException.throwIllegalArgumentException(strings[17], new Integer[] { new Integer(rawKey.length), new Integer(SEED_SIZE) });
        byte[] actualKey = new byte[KEY_SIZE_BYTES];
        System.arraycopy(rawKey, 0, actualKey, 0, KEY_SIZE_BYTES);
        return actualKey;
    }

    // Unmasks every character with a five-value rotating key.
    private static String decodeString(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 23;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 36;
                    break;
                case 3:
                    mask = 71;
                    break;
                default:
                    mask = 93;
                    break;
            }
            chars[index] ^= mask;
            index++;
        }
        return new String(chars).intern();
    }

    // A one-character string gets an extra mask on its only character.
    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x5d;
        return chars;
    }
}

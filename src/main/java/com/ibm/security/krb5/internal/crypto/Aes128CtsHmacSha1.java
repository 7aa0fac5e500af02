/*
 * Encrypts and decrypts Kerberos messages for encryption type 17 and derives its keys from a base
 * key or a password. encrypt and decrypt take a usage number and write it big-endian into a
 * five-byte constant. deriveKey then turns the base key into an encryption key (last byte 0xaa)
 * and an integrity key (last byte 0x55). Encryption puts a confounder in front, zero-pads to 16
 * bytes, runs applyCipher and appends a 12-byte truncated Mac of the plain input; decryption
 * reverses this, compares the Mac and stores the message in an instance field that decryptedData
 * returns. Password keys pass through pbkdf2Key and pbkdf2Core and then deriveKey with an empty
 * constant.
 */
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
 * Cipher for encryption type 17: 16-byte keys and blocks, a 16-byte confounder and a 12-byte truncated MAC.
 */
public final class Aes128CtsHmacSha1 
extends CipherProvider
{
	private static final int DEFAULT_KEY_USAGE = 1;
	/**
	 * Key usage numbers for the usage argument of encrypt and decrypt; the value fills the first
	 * four bytes of the key derivation constant.
	 */
	public static final int USAGE_TICKET = 1;
	public static final int USAGE_AS_REQ = 2;
	public static final int USAGE_AS_REP = 3;
	public static final int USAGE_TGS_REQ_AUTH = 4;
	public static final int USAGE_TGS_REP = 5;
	public static final int USAGE_AP_REQ_AUTH = 6;
	public static final int USAGE_AP_REP = 7;
	public static final int USAGE_KRB_PRIV = 8;
	public static final int USAGE_KRB_CRED = 9;
	public static final int USAGE_KRB_SAFE = 10;
	public static final int USAGE_AD_TICKET = 11;
	public static final int USAGE_AD_KDCISSUED = 12;
	public static final int USAGE_AD_MTE = 13;
	public static final int USAGE_AD_ITE = 14;
	public static final int USAGE_PA_ENC_TS = 15;
	public static final int USAGE_PA_ENC_SVR = 16;
	public static final int USAGE_PA_FOR_USER = 17;
	public static final int USAGE_PA_SAM_CHALLENGE = 18;
	public static final int USAGE_PA_SAM_RESPONSE = 19;
	public static final int USAGE_PA_OTHER = 20;
	public static final int USAGE_FAST_REQ = 21;
	public static final int USAGE_FAST_REP = 22;
	public static final int USAGE_FAST_FINISHED = 23;
	public static final int USAGE_ENC_CHALLENGE = 24;
	/** The highest key usage value. */
	private static final int USAGE_PRIVATE_MAX = 24;
	
	public static final byte KE_PAD_BYTE = (byte)0x99;
	// Last byte of the derivation constant for the encryption key
	public static final byte KE_USAGE_BYTE = (byte)0xaa;
	// Last byte of the derivation constant for the integrity key
	public static final byte KI_USAGE_BYTE = (byte)0x55;
	// Random bytes placed before the plain text
	public static final int CONFOUNDER_SIZE = 16;

	/**
	 * Seed and key are both 16 bytes, so randomToKey copies the seed unchanged and the loop in
	 * deriveKey needs only one AES block.
	 */
	public static final int KEY_SEED_LENGTH = 16;
	public static final int KEY_LENGTH = 16;
	public static final int IV_LENGTH = 12;

	/**
	 * Number of Mac bytes that truncatedMac keeps and encrypt appends after the cipher text;
	 * decrypt rejects input shorter than this.
	 */
	public static final int CHECKSUM_LENGTH = 12;
	
	/**
	 * Count used by the string-to-key helpers; pbkdf2Key also substitutes it when a requested
	 * count reaches PBKDF2_ITERATION_LIMIT.
	 */
	public static final int PBKDF2_DEFAULT_ITERATIONS = 4096;
	// Iteration counts at or above this value fall back to the default
	public static final int PBKDF2_ITERATION_LIMIT = 1000000;

	public static Mac mac = null;
	
	private static final byte[] EMPTY_BYTES = new byte[] {};
	/**
	 * Sixteen zero bytes used as the IV whenever a caller passes none; it is shared by all calls,
	 * so it must never be written to.
	 */
	private static final byte[] ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * One shared encoder, used only to hex-dump values in level 7 debug output.
	 */
	private static HexDumpEncoder hexEncoder = new HexDumpEncoder();
	private static String logPrefix = xorCharsToString(toXorChars(""));

	/**
	 * Output of the most recent successful decrypt on this instance; a decrypt that throws leaves
	 * the earlier value in place.
	 */
	private byte[] decryptedBytes = null;

	/**
	 * Message texts, looked up by index in the argument checks, exceptions and debug output below;
	 * each entry is built by xorCharsToString(toXorChars(...)) when the class is loaded.
	 */
	private static String[] messages = {
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars("")),
			xorCharsToString(toXorChars("")), xorCharsToString(toXorChars(""))
	};
	
	public Aes128CtsHmacSha1() {}

	/**
	 * Encryption type and key type both report 17.
	 */
	@Override
	public int eType() { return 17; }

	@Override
	public int confounderSize() { return CONFOUNDER_SIZE; }

	@Override
	public int minimumPadSize() { return 0; }

	@Override
	public int blockSize() { return 16; }

	@Override
	public int keySize() { return KEY_LENGTH; }

	@Override
	public int keyType() { return 17; }

	/**
	 * The checksum type and size report -1 and calculateChecksum returns null; the integrity Mac
	 * is carried inside the encrypt output instead.
	 */
	@Override
	public int checksumType() { return -1; }

	@Override
	public int checksumSize() { return -1; }

	@Override
	public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException { return null; }

	/**
	 * Ignores its argument and returns whatever the last successful decrypt stored, or null if no
	 * decrypt has succeeded yet.
	 */
	@Override
	public final byte[] decryptedData(byte[] data) { return decryptedBytes; }

	/**
	 * Variants that take no usage number are refused through
	 * I18NException.throwUnsupportedOperationException.
	 */
	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException 
	{
		I18NException.throwUnsupportedOperationException(messages[0]);
		return null;
	}
		
	@Override
	public final void decrypt(byte[] cipherText, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException 
	{
		I18NException.throwUnsupportedOperationException(messages[0]);
	}
	
	@Override
	public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException 
	{
		I18NException.throwUnsupportedOperationException(messages[0]);
		return null;
	}

	@Override
	public final void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException
	{
		I18NException.throwUnsupportedOperationException(messages[0]);
	}

	@Override
	public final void decrypt(byte[] cipherText, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
		// Passes a null IV, which the four-argument form replaces with ZERO_IV.
		decrypt(cipherText, key, null, usage);
	}

	// Input is the encrypted (confounder + plain text) followed by the 12-byte checksum
	@Override
	public final void decrypt(byte[] cipherText, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException
	{ 		
		// At debug level 7 the usage number is logged before any argument checks run.
		if (Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(messages[5] + Thread.currentThread().getName() + messages[8]);
			debug.out(7, logPrefix + messages[23] + usage);
		}
		
		Krb5Debug debug = null;
		
		// Check for null parameters (null iv is replaced with zeroed bytes)
		checkArguments(cipherText, key, iv, usage);

		// Input shorter than the Mac cannot be split; input of exactly 12 bytes leaves an empty
		// cipher part.
		if(cipherText.length < CHECKSUM_LENGTH) {
			I18NException.throwIllegalArgumentException(messages[26]);
		}
		
		if (iv == null) iv = ZERO_IV;
		
		byte[] keyEnc = null; // encryption key
		byte[] keyInt = null; // integrity key
		
		try
		{
			// Usage as four big-endian bytes, the fifth selects the derived key
			byte[] deriveUsageBytes = new byte[5];
			// Example: usage 3 gives 00 00 00 03, and byte 4 is set below to 0xaa for the
			// encryption key or to 0x55 for the integrity key.
			putIntBigEndian(usage, deriveUsageBytes);

			// Everything before the last 12 bytes is cipher text; 60 bytes of input give 48 bytes
			// to decrypt, with bytes 48 to 59 as the Mac.
			byte[] cipherPart = new byte[cipherText.length - CHECKSUM_LENGTH];
			System.arraycopy(cipherText, 0, cipherPart, 0, cipherPart.length);
			
			deriveUsageBytes[4] = KE_USAGE_BYTE;
			keyEnc = deriveKey(key, deriveUsageBytes);
			
			// Decryption has to come first because the Mac was computed over the plain text,
			// confounder included.
			byte[] plainText = applyCipher(cipherPart, iv, keyEnc, Cipher.DECRYPT_MODE);
			
			// Check integrity
			byte[] micPart = new byte[CHECKSUM_LENGTH];
			System.arraycopy(cipherText, cipherPart.length, micPart, 0, CHECKSUM_LENGTH);
	
			deriveUsageBytes[4] = KI_USAGE_BYTE;
			keyInt = deriveKey(key, deriveUsageBytes);

			// A new Mac instance for each call keeps Mac state inside this call.
			Mac mac = Mac.getInstance(messages[6]);

			byte[] integrityHash = truncatedMac(plainText, keyInt, mac);
			// MessageDigest.isEqual compares the two 12-byte arrays in full; a mismatch raises
			// KrbApErrException 31 before decryptedBytes is touched.
			if( !MessageDigest.isEqual(integrityHash, micPart) )
			{
				if (Krb5Debug.on(7)) {
					Krb5Debug debugg = new Krb5Debug(messages[5] + Thread.currentThread().getName() + messages[8]);
					debugg.out(7, logPrefix + messages[27]);
					debugg.out(7, logPrefix + messages[24] + new HexDumpEncoder().encodeBuffer(micPart));
				}
				throw new KrbApErrException(31);
			}

			// Strip confounder
			if (plainText.length < CONFOUNDER_SIZE) {
				// Plain text shorter than the confounder holds no message and is treated as an
				// integrity failure.
				throw new KrbApErrException(31, messages[28], null);
			}
			
			// Example: 48 decrypted bytes leave 32 bytes after the 16-byte confounder; any zero
			// padding that encrypt added stays at the end.
			byte[] confounderStrippedPlainText = new byte[plainText.length - CONFOUNDER_SIZE];
			System.arraycopy(plainText, CONFOUNDER_SIZE, confounderStrippedPlainText, 0, confounderStrippedPlainText.length);
		
			decryptedBytes = confounderStrippedPlainText;
	
			if(Krb5Debug.on(7)) {
				debug = new Krb5Debug(messages[5] + Thread.currentThread().getName() + messages[8]);
				String data = hexEncoder.encodeBuffer(decryptedBytes);
				debug.out(7, logPrefix + messages[25] + data);
			}
		
		} 
		catch(KrbCryptoException kce) {
			// KrbCryptoException and KrbApErrException pass through unchanged; any other
			// exception, such as a failed Mac lookup, is wrapped in KrbCryptoException.
			throw kce;
		} 
		catch(KrbApErrException kae) {
			throw kae;
		} 
		catch(Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} 
		finally	{
			// The derived keys are wiped on every exit path, success or failure; the caller's base
			// key is not modified.
			if(null!=keyEnc) Arrays.fill(keyEnc, (byte)0);
			if(null!=keyInt) Arrays.fill(keyInt, (byte)0);
		}
	}

	@Override
	public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
		return encrypt(data, key, null, usage);
	}

	// Output is the encrypted (confounder + data + zero padding) followed by the 12-byte checksum
	@Override
	public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException 
	{
		// Arguments are checked before any key is derived; empty data is allowed and yields a
		// single confounder block.
		if (Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(messages[5] + Thread.currentThread().getName() + messages[8]);
			debug.out(7, logPrefix + messages[7] + usage);
		}
		
		Krb5Debug debug = null;

		// Check for null parameters (null iv is replaced with zeroed bytes)
		checkArguments(data, key, iv, usage);
		if (iv == null) iv = ZERO_IV;
				
		byte[] derivedKey = null;
		byte[] integrityKey = null;
		
		try
		{
			byte[] deriveUsageBytes = new byte[5];
			putIntBigEndian(usage, deriveUsageBytes);
			
			// Derive keys
			deriveUsageBytes[4] = KE_USAGE_BYTE; 
			derivedKey = deriveKey(key, deriveUsageBytes);

			deriveUsageBytes[4] = KI_USAGE_BYTE;
			integrityKey = deriveKey(key, deriveUsageBytes);
			
			int padCount = 0;
			int inputLength = data.length;
			// Example: 20 bytes of data give blockMod 4 and padCount 12, so inData is 16 + 20 + 12
			// = 48 bytes; data whose length is a multiple of 16 gets no padding.
			int blockMod = inputLength % 16;
			
			if(0 != blockMod) {
				padCount = 16 - blockMod;
			}
			
			// ConfounderGenerator supplies the 16 bytes placed ahead of the data.
			byte[] confounder = ConfounderGenerator.bytes(CONFOUNDER_SIZE);
			byte[] inData = new byte[confounder.length + data.length + padCount];
			System.arraycopy(confounder, 0, inData, 0, confounder.length);
			System.arraycopy(data, 0, inData, confounder.length, data.length);
			
			// pad if required
			if(0 != padCount) Arrays.fill(inData, confounder.length + data.length, inData.length, (byte)0x00);

			// encrypt
			byte[] cipherText = applyCipher(inData, iv, derivedKey, Cipher.ENCRYPT_MODE);

			// checksum over the plain input, keyed with the integrity key
			Mac mac = Mac.getInstance(messages[6]);
			// The Mac covers inData (confounder, data and padding) before encryption, which is the
			// same text decrypt checks after it decrypts.
			byte[] checksum = truncatedMac(inData, integrityKey, mac);
			
			// Output layout is the cipher text followed by the 12 Mac bytes; 48 bytes of inData
			// give a 60-byte result.
			byte[] result = new byte[cipherText.length + checksum.length];
                        System.arraycopy(cipherText, 0, result, 0, cipherText.length);
                        System.arraycopy(checksum, 0, result, cipherText.length, checksum.length);

			if(Krb5Debug.on(7)) {
				debug = new Krb5Debug(messages[5] + Thread.currentThread().getName() + messages[8]);
				String data1 = hexEncoder.encodeBuffer(result);
				debug.out(7, logPrefix + messages[9] + data1);
			}
			return result;

		} catch(KrbCryptoException kce) {
			// Only KrbCryptoException passes through; every other exception is wrapped in
			// KrbCryptoException.
			throw kce;
		} catch(Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			// Both derived keys are wiped even when encryption fails.
			if(null!=derivedKey) Arrays.fill(derivedKey, (byte)0);
			if(null!=integrityKey) Arrays.fill(integrityKey, (byte)0);
		}
	
	}

	
	/**
	 * Rejects null data, a null key, a key that is not 16 bytes and an IV that is present but not
	 * 16 bytes; a null IV is allowed, and the callers replace it with ZERO_IV.
	 */
	private void checkArguments(byte[] data, byte[] key, byte[] iv, int usage)
	{
		if(null==data) I18NException.throwIllegalArgumentException(messages[2]);
		if(null==key) I18NException.throwIllegalArgumentException(messages[4]);

		if(key.length != KEY_LENGTH)  I18NException.throwIllegalArgumentException(messages[1], 
			new Integer[] { new Integer(KEY_LENGTH), new Integer(key.length) }); 
			if(null!=iv && iv.length != 16) I18NException.throwIllegalArgumentException(messages[3],
					new Integer[] { new Integer(16), new Integer(iv.length) });
	}
	
	
	/**
	 * Builds a Cipher and key spec from the name held in messages[16], initialises them with the
	 * given mode and IV (ZERO_IV when null), and processes the whole input in one doFinal call. It
	 * serves message encryption, decryption and the single block in deriveKey, and it reports any
	 * failure as KrbCryptoException.
	 */
	public static final byte[] applyCipher(byte[] dataToEncrypt, byte[] iv, byte[] key, int mode) throws KrbCryptoException
	{
		IvParameterSpec ivSpec;
		byte[] encryptedData;

		try {
			Cipher cipher = Cipher.getInstance(messages[16]);
			SecretKeySpec keySpec = new SecretKeySpec(key, messages[16]);

			if (null == iv) iv = ZERO_IV;
			ivSpec = new IvParameterSpec(iv);

			cipher.init(mode, keySpec, ivSpec, new SecureRandom());
			encryptedData = cipher.doFinal(dataToEncrypt);

			if(Krb5Debug.on(7)) {
				Krb5Debug debug = new Krb5Debug(messages[5] + Thread.currentThread().getName() + messages[8]);
				String data = hexEncoder.encodeBuffer(encryptedData);
				debug.out(7, logPrefix + messages[17] + data);
			}

			return encryptedData;
		} 
		catch (Exception e) 
		{
			throw new KrbCryptoException(e.toString(), true);
		}
	
	}
	
	// Uses the given Mac for this checksum
	static final byte[] checksumWithMac(byte inputBytes[], byte[] keyBytes, Mac macAlgo) throws KrbCryptoException {
		// Thin wrapper that passes its arguments unchanged to truncatedMac.
		return truncatedMac(inputBytes, keyBytes, macAlgo);
	}

	// Mac of the input with the caller's Mac instance, cut to the checksum length
	static final byte[] truncatedMac(byte inputBytes[], byte[] keyBytes, Mac mac) throws KrbCryptoException {
		// Mac.init with a new key resets the caller's Mac, so one instance can be reused across
		// calls, as pbkdf2Core does.
		SecretKeySpec macKey = null;
		byte[] computedMac = null;

		byte[] truncated = null;
		try {
			macKey = new SecretKeySpec(keyBytes, messages[21]);
			mac.init(macKey);
			mac.update(inputBytes);
			computedMac = mac.doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}

		// Keeps the first 12 bytes of the full Mac result and then wipes the full result.
		truncated = new byte[ CHECKSUM_LENGTH ];
		System.arraycopy(computedMac, 0, truncated, 0, truncated.length);
		Arrays.fill(computedMac, (byte)0);

		if (truncated.length != CHECKSUM_LENGTH) {
			throw new KrbCryptoException(messages[20], new Integer[] {
					new Integer(truncated.length), new Integer(CHECKSUM_LENGTH)
			});
		}
		return truncated;
	}

	// Writes the int big-endian into the first four bytes
	static final void putIntBigEndian(int intVal, byte[] result)
	{
		// Example: 0x01020304 gives bytes 01 02 03 04; any bytes after the fourth are left for the
		// caller to set.
		result[0] = (byte) (intVal>>>24);
		result[1] = (byte) (intVal>>>16);
		result[2] = (byte) (intVal>>>8);
		result[3] = (byte) (intVal);
		
	}

	private static final byte[] intToBytes(int intVal)
	{
		// Uses the same byte order as putIntBigEndian but writes into a new four-byte array, which
		// deriveFromInt uses as its constant.
		byte[] result = new byte[4];
        result[0] = (byte) (intVal>>>24);
        result[1] = (byte) (intVal>>>16);
        result[2] = (byte) (intVal>>>8);
        result[3] = (byte) (intVal);
        return result;
	}
	
	////////////////////////////////////////////////////////////////////////////
    // PBKDF2
    ////////////////////////////////////////////////////////////////////////////

	public static final byte[] pbkdf2Key(String stringToEncrypt, String algorithmSalt, int iterationCount) throws KrbCryptoException
	{
		// Rejects a null password; a null salt is passed on as null and pbkdf2Core then uses only
		// the block index bytes.
		if (null == stringToEncrypt) I18NException.throwIllegalArgumentException(messages[29]);

		byte[] stringKey = null;
                char[] pwd = stringToEncrypt.toCharArray();
                char[] salt = null;
		byte[] opaqueKey;

                if (null != algorithmSalt) salt = algorithmSalt.toCharArray();
                int iterations = iterationCount;
                // Example: a requested count of 1000000 or more becomes 4096; smaller counts,
                // including zero, pass through unchanged.
                if (PBKDF2_ITERATION_LIMIT <= iterations) 
		{
			iterations = PBKDF2_DEFAULT_ITERATIONS;
                }

                opaqueKey = pbkdf2Core(pwd, salt, iterations, KEY_LENGTH);
		
		// The PBKDF2 output becomes the base key for deriveKey with an empty constant, which has a
		// length other than 16 and so goes through NFoldHelper.
		stringKey = deriveKey(opaqueKey, EMPTY_BYTES);
                return stringKey;

        }

	public static final byte[] stringToKeyDefault(String stringToEncrypt) throws KrbCryptoException
	{
		// Uses no salt and the default iteration count.
		return pbkdf2Key(stringToEncrypt, null, PBKDF2_DEFAULT_ITERATIONS);
	}
	
	public static final byte[] stringToKeyWithSalt(String stringToEncrypt, String algorithmSalt) throws KrbCryptoException
	{
		// Uses the given salt and the default iteration count.
		return  pbkdf2Key(stringToEncrypt, algorithmSalt, PBKDF2_DEFAULT_ITERATIONS);
	}

	public static final byte[] deriveFromString(byte[] baseKey, String stringToEncrypt) throws KrbCryptoException
        {
		// Encodes the string in the charset named by messages[22] to form the derivation constant,
		// falling back to the platform default charset if that encoding throws.
		if (null == stringToEncrypt) { I18NException.throwIllegalArgumentException(messages[12]); }

                byte [] stringBytes = null;
                try
                {
                        stringBytes = stringToEncrypt.getBytes(messages[22]);
                }
                catch (Exception e)
                {
                        stringBytes = stringToEncrypt.getBytes();
                }
                byte[] stringKey = deriveKey(baseKey, stringBytes);
                return stringKey;

        }

	///// DERIVE KEY ///////////////////////////////////////////////////////
	public static final byte[] deriveFromInt(byte[] input, int intVal) throws KrbCryptoException {
		// The integer becomes a four-byte big-endian constant before derivation.
		return deriveKey(input, intToBytes(intVal));
	}

	// Encrypts the n-folded constant with the base key and turns the 16 resulting bytes into a key
	public static final byte[] deriveKey(byte[] baseKey, byte[] derivativeData) throws KrbCryptoException
	{
		// Rejects a null base key, a null constant and a base key that is not 16 bytes, then logs
		// both inputs at debug level 7.
		if (null == baseKey) { I18NException.throwIllegalArgumentException(messages[4]); }
		if (null == derivativeData) { I18NException.throwIllegalArgumentException(messages[12]); }
		if (baseKey.length != KEY_LENGTH) { 
		  I18NException.throwIllegalArgumentException(messages[1], 
						new Integer[] { new Integer(KEY_LENGTH), new Integer(baseKey.length) });
		}
		if(Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(messages[5] + Thread.currentThread().getName() + messages[8]);
			String data = hexEncoder.encodeBuffer(baseKey);
			debug.out(7, logPrefix + messages[14] + data);
			data = hexEncoder.encodeBuffer(derivativeData);
			debug.out(7, logPrefix + messages[13] + data);
		}

		byte[] cipher = null;
		byte[] derivedKey = null;
		
		// Data input
		byte[] n1FoldInput = null;
		
		// A 16-byte constant is used as it is; any other length, such as the five-byte usage
		// constant or an empty one, is n-folded to 16 bytes.
		if (KEY_LENGTH == derivativeData.length)
		{
			n1FoldInput = new byte[ KEY_LENGTH ];
			System.arraycopy(derivativeData, 0, n1FoldInput, 0, n1FoldInput.length);
		} 
		else 
		{
			NFoldHelper helper = new NFoldHelper(derivativeData);
			n1FoldInput = helper.fold(KEY_LENGTH);
		}
		
		byte[] ioData = new byte[ KEY_SEED_LENGTH ];

		int offset;	
		// With a 16-byte seed the loop runs once: remainderBytes is 16, one AES block fills ioData
		// and the loop breaks; the else branch, which feeds the output back in as the next input,
		// runs only while more than 16 seed bytes remain.
		for (offset = 0; offset < KEY_SEED_LENGTH; offset += 16 ) {
			cipher = applyCipher(n1FoldInput, null, baseKey, Cipher.ENCRYPT_MODE);
			
			final int remainderBytes = KEY_SEED_LENGTH - offset;
			if(remainderBytes <= 16)
			{
				System.arraycopy(cipher, 0, ioData, offset, remainderBytes);
				break;
			}
			else
			{
				System.arraycopy(cipher, 0, ioData, offset, 16);
				// Ready for new input
				System.arraycopy(cipher, 0, n1FoldInput, 0, 16);
			}

		}
		// The folded constant and the raw cipher block are wiped once the seed has been copied
		// out.
		Arrays.fill(n1FoldInput, (byte)0);
		Arrays.fill(cipher, (byte)0);

		derivedKey = randomToKey(ioData);
		if(Krb5Debug.on(7)) {
			Krb5Debug debug = new Krb5Debug(messages[5] + Thread.currentThread().getName() + messages[8]);
			String data = hexEncoder.encodeBuffer(derivedKey);
			debug.out(7, logPrefix + messages[15] + data);
		}

		return derivedKey;
	}

		
	static private byte[] pbkdf2Core(char[] ba, char[] sa, int iterations, int keyLength) throws KrbCryptoException
	{
		// Enforce ASCII - validate character range 32-126
		for (int i=0; i<ba.length; i++)
		{
			// Every password character must lie between 0x20 and 0x7E; any character outside that
			// range fails before a Mac is computed.
			if ((ba[i] < 0x20) || (ba[i] > 0x7E)) 
			{
				I18NException.throwIllegalArgumentException(messages[19]); 
			}
		}
		// Characters are narrowed to 7-bit bytes, and the caller's char array is then overwritten
		// with spaces.
		byte[] passPhrase = new byte[ba.length];
		for (int i=0; i<ba.length; i++) { passPhrase[i] = (byte) (ba[i] & 0x7F); }
		Arrays.fill(ba, (char)0x20);

		byte[] salt = null;
		if ( sa != null ) { 
			for (int i=0; i<sa.length; i++) 
			{
				if ((sa[i] < 0x20) || (sa[i] > 0x7E)) { 
				  I18NException.throwIllegalArgumentException(messages[18]);
				}
			} 
			salt = new byte[sa.length];
			for (int i=0; i<sa.length; i++) { salt[i] = (byte) (sa[i] & 0x7F); }
			Arrays.fill(sa, (char)0x20);
		}

		byte[] octet = new byte[keyLength];
		// With keyLength 16 and 12-byte Mac blocks, hBlocks is (16 + 11) / 12 = 2, overSize is 12
		// and tailCount is 4.
		int hBlocks = (keyLength + CHECKSUM_LENGTH - 1 ) / CHECKSUM_LENGTH;
		int overSize = (hBlocks-1) * CHECKSUM_LENGTH;
		int tailCount = keyLength - overSize;

		// Block indices 1 and 2 as big-endian bytes (00 00 00 01 and 00 00 00 02), appended to the
		// salt to form the first input of each block.
		byte[] iterCount = { (byte)((1&0xff000000)>>24), (byte)((1&0x00ff0000)>>16), (byte)((1&0x0000ff00)>>8), (byte)(1&0x000000ff) };
		byte[] iterCount2 = { (byte)((2&0xff000000)>>24), (byte)((2&0x00ff0000)>>16), (byte)((2&0x0000ff00)>>8), (byte)(2&0x000000ff) };
		byte[] saltNum = null;
		byte[] saltNum2 = null;

		if (salt != null)
		{
                        saltNum = new byte[ salt.length + iterCount.length ];
                        saltNum2 = new byte[ salt.length + iterCount2.length ];
			System.arraycopy(salt, 0, saltNum, 0, salt.length);
			System.arraycopy(iterCount, 0, saltNum, salt.length, iterCount.length);
			System.arraycopy(salt, 0, saltNum2, 0, salt.length);
			System.arraycopy(iterCount2, 0, saltNum2, salt.length, iterCount2.length);
		} 
		else
		{
			// A null salt leaves only the four index bytes as input.
			saltNum = new byte[ iterCount.length ];
			saltNum2 = new byte[ iterCount2.length ];
			System.arraycopy(iterCount, 0, saltNum, 0, iterCount.length);
			System.arraycopy(iterCount2, 0, saltNum2, 0, iterCount2.length);
		}

		byte[] ti = null;
		byte[] prev = null;
                byte[] prev2 = null;

		Mac mac;
		try
		{
			mac = Mac.getInstance(messages[6]);
		}
		catch (Exception e)
		{
			throw new KrbCryptoException(e.toString(), true);
		}

		// Block 1: the first value is the Mac of salt plus index 1, keyed with the password; each
		// further iteration Macs the previous value and XORs the result into ti.
		byte[] u_i = truncatedMac(saltNum, passPhrase, mac);
		ti = new byte[u_i.length];
		System.arraycopy(u_i, 0, ti, 0, ti.length);
		for (int i=1; i<iterations ; i++)
                {
                        prev = truncatedMac(u_i, passPhrase, mac);
                        for (int j=0; j<ti.length; j++) ti[j] ^= prev[j];
                        System.arraycopy(prev, 0, u_i, 0, u_i.length);
                }

		// Block 2 repeats the same chain from salt plus index 2, collecting the result in prev2.
		u_i = truncatedMac(saltNum2, passPhrase, mac);
                prev2 = new byte[u_i.length];
                System.arraycopy(u_i, 0, prev2, 0, prev2.length);
                for (int i=1; i<iterations ; i++)
                {
                        prev = truncatedMac(u_i, passPhrase, mac);
                        for (int j=0; j<prev2.length; j++) prev2[j] ^= prev[j];
                        System.arraycopy(prev, 0, u_i, 0, u_i.length);
                }
		
		// Example with tailCount 4: scratchPad is 96 bytes; pass i writes ti at offset 16i and
		// prev2 at 16i + 8, so octet's 16 bytes are ti's first 8 bytes followed by prev2's first
		// 8.
		byte [] scratchPad = new byte[ tailCount * CHECKSUM_LENGTH * 2];
                for (int i=0; i<tailCount; i++)
                {
			System.arraycopy(ti, 0, scratchPad, (i+i)*8, ti.length);
			System.arraycopy(prev2, 0, scratchPad, (i+i+1)*8, ti.length);
                }
		System.arraycopy(scratchPad, 0, octet, 0, octet.length);

		// prev stays null when no extra iterations ran
		if (prev != null) Arrays.fill(prev, (byte)0);
		// The last chained value is wiped before the key is returned.
		Arrays.fill(u_i, (byte)0);
		return octet;
	}

	/**
	 * Turns 16 seed bytes into a 16-byte key: an AES key takes the seed bytes as they are.
	 *
	 * @param input 16 seed bytes
	 * @return the 16-byte key
	 */
	private static final byte[] randomToKey(byte[] input) {
		// A null seed, or a seed that is not 16 bytes, is rejected before copying.
		if(null == input) I18NException.throwIllegalArgumentException(messages[11]);
		if(input.length != KEY_SEED_LENGTH) I18NException.throwIllegalArgumentException(messages[10],
				new Integer[] { new Integer(input.length), new Integer(KEY_SEED_LENGTH) });

		byte[] key = new byte [ KEY_LENGTH ];
		System.arraycopy(input, 0, key, 0, KEY_LENGTH);
		return key;

	}

	// First decoding step: a single character is masked on its own
	private static final char[] toXorChars(String in) {
		// Strings of any length other than one keep their characters unchanged here and are only
		// masked by xorCharsToString.
		char[] chars = in.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x6e);
		}
		return chars;
	}

	/**
	 * Second decoding step: masks each character with a five-value rotating key.
	 * @param used char array used
	 * @return the decoded, interned string
	 */
	private static String xorCharsToString(char[] used) {
		// Example: index 7 gives 7 % 5 = 2, so that character is XORed with 0x7e; the result is
		// interned, so equal texts share one String instance.
		for (int index = 0; index < used.length; index++) {
			char toXor;
			switch (index % 5) {
				case 0:		toXor = (char) 0x28;
				break;	
				case 1:		toXor = (char) 0x75;
				break;
				case 2:		toXor = (char) 0x7e;
				break;
				case 3:		toXor = (char) 0x70;
				break;
				default: 	toXor = (char) 0x6e;
				break;
			}
			used[index] ^= toXor;
		}
		return new String(used).intern();
	}

}

/*
 * Implements triple-DES Kerberos encryption with derived keys. Each encrypt or decrypt call that
 * takes a key usage derives a separate encryption key and integrity key from the 24-byte base key.
 * It then pairs triple-DES ciphertext with a 20-byte HMAC-SHA1 tag computed over the plaintext.
 * Key derivation folds a constant to one block, chains triple-DES encryptions under the base key
 * to fill 21 bytes, and expands those into a 24-byte key through makeKey; stringToKey reuses the
 * same path for passwords. Decrypt stores its plaintext in an instance field that decryptedData
 * returns afterwards, so those two calls must be made in that order on the same object.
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

public final class Des3EType extends CipherProvider {

   /**
    * Plaintext from the last successful usage-based decrypt, with the confounder stripped; it is
    * null until then, and a failed call leaves the earlier value in place.
    */
   private byte[] decrypted;
   private static final int KD_USAGE_MIN = 1;
   public static final int KD_AS_REQ_PA_ENC_TS = 1;
   public static final int KD_KDC_REP_TICKET = 2;
   public static final int KD_AS_REP_ENCPART = 3;
   public static final int KD_TGS_REQ_AD_SESSKEY = 4;
   public static final int KD_TGS_REQ_AD_SUBKEY = 5;
   public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
   public static final int KD_TGS_REQ_AUTH = 7;
   public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
   public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
   public static final int KD_AP_REQ_AUTH_CKSUM = 10;
   public static final int KD_AP_REQ_AUTH = 11;
   public static final int KD_AP_REP_ENCPART = 12;
   public static final int KD_KRB_PRIV_ENCPART = 13;
   public static final int KD_KRB_CRED_ENCPART = 14;
   public static final int KD_KRB_SAFE_CKSUM = 15;
   public static final int KD_APP_DATA_ENCRYPT = 16;
   public static final int KD_APP_DATA_CKSUM = 17;
   public static final int KD_KRB_ERROR_CKSUM = 18;
   public static final int KD_AD_KDCISSUED_CKSUM = 19;
   public static final int KD_AD_MTE = 20;
   public static final int KD_AD_ITE = 21;
   public static final int KD_GSS_DES_WRAP = 22;
   public static final int KD_GSS_DES_MIC = 23;
   public static final int KD_GSS_DES_SEQ = 24;
   private static final int KD_USAGE_MAX = 24;
   /**
    * Purpose bytes placed after the four usage bytes when deriving keys; the shown code uses only
    * the encryption and integrity values.
    */
   public static final byte KD_CHECKSUM = -103;
   public static final byte KD_ENCRYPTION = -86;
   public static final byte KD_INTEGRITY = 85;
   /**
    * A 24-byte key is three 8-byte DES keys; 21 is the 3 x 7 bytes of raw material that makeKey
    * expands, 8 is the DES block and confounder length, and 20 is the HMAC-SHA1 tag length.
    */
   public static final int KEY_SIZE = 24;
   public static final int NFOLD_SIZE = 21;
   public static final int BLOCK_SIZE = 8;
   public static final int SHA1_DIGEST_SIZE = 20;
   /**
    * Exactly one block long, so deriveKey uses it as-is instead of folding it.
    */
   private static final byte[] KERBEROS = new byte[]{'k', 'e', 'r', 'b', 'e', 'r', 'o', 's'};
   /**
    * Used whenever a caller passes a null IV.
    */
   private static final byte[] ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
   private static String DES3 = decodeString(decodeChars(""));
   /**
    * Text looked up by position for exception and debug messages and for the algorithm names given
    * to Cipher and Mac.
    */
   private static String[] messages = new String[]{decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars("")), decodeString(decodeChars("")),
         decodeString(decodeChars("")),
         decodeString(decodeChars(""))};

   public Des3EType() {
      this.decrypted = null;
   }

   public int eType() {
      return 16;
   }

   /**
    * Ignores its argument and returns the result stored by the last successful decrypt with a
    * usage, or null if there has been none.
    */
   public final byte[] decryptedData(byte[] data) {
      return this.decrypted;
   }

   public int confounderSize() {
      return BLOCK_SIZE;
   }

   public int minimumPadSize() {
      return 0;
   }

   public int blockSize() {
      return BLOCK_SIZE;
   }

   public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
      return null;
   }

   public int checksumSize() {
      return -1;
   }

   public int checksumType() {
      return -1;
   }

   public int keyType() {
      return 16;
   }

   public int keySize() {
      return KEY_SIZE;
   }

   public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
      // Overloads without a key usage do no cryptography here; all four pass the same message to
      // the I18NException helper.
      I18NException.throwUnsupportedOperationException(messages[11]);
      return null;
   }

   public final void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[11]);
   }

   public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[11]);
      return null;
   }

   public final void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(messages[11]);
   }

   public final void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
      // A null IV becomes the all-zero block in the four-argument form.
      this.decrypt(data, key, null, usage);
   }

   public final void decrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbApErrException, KrbCryptoException {
      if (Krb5Debug.on(7)) {
         Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[7]);
         debug.out(7, DES3 + messages[4] + usage);
      }

      // Input checks run before the length check, so a null array is reported as such rather than
      // failing on data.length.
      this.checkInputs(data, key, iv, usage);
      // Input must at least hold the trailing 20-byte tag; everything before it is treated as
      // ciphertext.
      if (data.length < SHA1_DIGEST_SIZE) {
         I18NException.throwIllegalArgumentException(messages[8]);
      }

      if (iv == null) {
         iv = ZERO_IV;
      }

      byte[] encryptionKey = null;
      byte[] integrityKey = null;

      try {
         // key usage number followed by the derivation purpose byte
         byte[] usageConstant = new byte[5];
         // Example: usage 11 gives 00 00 00 0B, so the encryption constant is 00 00 00 0B AA and
         // the integrity constant is 00 00 00 0B 55.
         intToBytesMSBF(usage, usageConstant);
         int cipherLength = data.length - SHA1_DIGEST_SIZE;
         byte[] cipherText = new byte[cipherLength];
         System.arraycopy(data, 0, cipherText, 0, cipherLength);
         usageConstant[4] = KD_ENCRYPTION;
         encryptionKey = deriveKey(key, usageConstant);
         // The tag covers plaintext, not ciphertext, so the data must be decrypted before it can
         // be verified.
         byte[] plainText = des3encrypt(cipherText, iv, encryptionKey, Cipher.DECRYPT_MODE);
         byte[] receivedMac = new byte[SHA1_DIGEST_SIZE];
         System.arraycopy(data, cipherLength, receivedMac, 0, SHA1_DIGEST_SIZE);
         usageConstant[4] = KD_INTEGRITY;
         integrityKey = deriveKey(key, usageConstant);
         byte[] computedMac = hmacSha1(plainText, integrityKey);
         // Any mismatch in the tag raises error code 31, and nothing is stored in the decrypted
         // field.
         if (!MessageDigest.isEqual(computedMac, receivedMac)) {
            if (Krb5Debug.on(7)) {
               Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[7]);
               debug.out(7, DES3 + messages[5]);
               debug.out(7, DES3 + messages[9] + (new HexDumpEncoder()).encodeBuffer(receivedMac));
            }

            throw new KrbApErrException(31);
         } else {
            // A verified plaintext shorter than one block cannot contain the 8-byte confounder, so
            // it is also rejected with code 31.
            if (plainText.length < BLOCK_SIZE) {
               throw new KrbApErrException(31, messages[6], null);
            } else {
               // strip the leading confounder
               byte[] result = new byte[plainText.length - BLOCK_SIZE];
               System.arraycopy(plainText, BLOCK_SIZE, result, 0, result.length);
               // Zero padding added by encrypt stays in the result, since the stored length is the
               // plaintext length minus 8.
               this.decrypted = result;
               if (Krb5Debug.on(7)) {
                  Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[7]);
                  debug.out(7, DES3 + messages[10]);
                  debug.out(7, this.decrypted);
               }

            }
         }
      } catch (KrbCryptoException e) {
         // Kerberos exceptions pass through unchanged; any other failure, such as a provider
         // error, is wrapped in KrbCryptoException.
         throw e;
      } catch (KrbApErrException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         // Derived keys are zeroed on every exit path, success or failure; the caller's base key
         // is left untouched.
         if (encryptionKey != null) {
            Arrays.fill(encryptionKey, (byte)0);
         }

         if (integrityKey != null) {
            Arrays.fill(integrityKey, (byte)0);
         }

      }

   }

   public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
      return this.encrypt(data, key, null, usage);
   }

   public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
      if (Krb5Debug.on(7)) {
         Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[7]);
         debug.out(7, DES3 + messages[24] + usage);
      }

      this.checkInputs(data, key, iv, usage);
      if (iv == null) {
         iv = ZERO_IV;
      }

      byte[] encryptionKey = null;
      byte[] integrityKey = null;

      try {
         // key usage number followed by the derivation purpose byte
         byte[] usageConstant = new byte[5];
         intToBytesMSBF(usage, usageConstant);
         usageConstant[4] = KD_ENCRYPTION;
         encryptionKey = deriveKey(key, usageConstant);
         usageConstant[4] = KD_INTEGRITY;
         integrityKey = deriveKey(key, usageConstant);
         // Padding brings the data to a multiple of 8, so with the 8-byte confounder the plaintext
         // is a whole number of blocks. Example: 13 bytes gives remainder 5 and padding 3, so the
         // plaintext is 8+13+3 = 24 bytes and the output 24+20 = 44 bytes.
         int remainder = data.length % BLOCK_SIZE;
         int padLength = 0;
         if (remainder != 0) {
            padLength = BLOCK_SIZE - remainder;
         }

         // confounder + data + zero padding to the block size
         byte[] confounder = ConfounderGenerator.bytes(BLOCK_SIZE);
         // The layout must match decrypt, which strips exactly the first 8 bytes after verifying
         // the tag.
         byte[] plainText = new byte[confounder.length + data.length + padLength];
         System.arraycopy(confounder, 0, plainText, 0, confounder.length);
         System.arraycopy(data, 0, plainText, confounder.length, data.length);
         if (padLength != 0) {
            Arrays.fill(plainText, confounder.length + data.length, plainText.length, (byte)0);
         }

         byte[] cipherText = des3encrypt(plainText, iv, encryptionKey, Cipher.ENCRYPT_MODE);
         // The tag is computed over the padded plaintext, matching what decrypt recomputes after
         // decryption.
         byte[] mac = hmacSha1(plainText, integrityKey);
         // Output is the ciphertext followed by the 20-byte tag, which is the layout decrypt
         // splits at length minus 20.
         byte[] result = new byte[cipherText.length + mac.length];
         System.arraycopy(cipherText, 0, result, 0, cipherText.length);
         System.arraycopy(mac, 0, result, cipherText.length, mac.length);
         if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[7]);
            debug.out(7, DES3 + messages[23]);
            debug.out(7, DES3 + result);
         }

         return result;
      } catch (KrbCryptoException e) {
         // Unlike decrypt, only KrbCryptoException is rethrown as is here; everything else is
         // wrapped.
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         if (encryptionKey != null) {
            Arrays.fill(encryptionKey, (byte)0);
         }

         if (integrityKey != null) {
            Arrays.fill(integrityKey, (byte)0);
         }

      }
   }

   /**
    * Rejects null data or key, a key that is not 24 bytes, and an IV that is present but not 8
    * bytes; a null IV is allowed and replaced by the callers.
    */
   private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage) {
      if (data == null) {
         I18NException.throwIllegalArgumentException(messages[22]);
      }

      if (key == null) {
         I18NException.throwIllegalArgumentException(messages[17]);
      }

      if (key.length != KEY_SIZE) {
         I18NException.throwIllegalArgumentException(messages[18], new Integer[]{new Integer(KEY_SIZE), new Integer(key.length)});
      }

      if (iv != null && iv.length != BLOCK_SIZE) {
         I18NException.throwIllegalArgumentException(messages[21], new Integer[]{new Integer(BLOCK_SIZE), new Integer(iv.length)});
      }

   }

   /**
    * Creates and initializes a fresh Cipher on every call, so no cipher state carries over between
    * calls. The transformation and key algorithm names come from the message table, and any
    * failure becomes KrbCryptoException.
    */
   public static final byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int mode) throws KrbCryptoException {
      try {
         Cipher cipher = Cipher.getInstance(messages[26]);
         SecretKeySpec keySpec = new SecretKeySpec(key, messages[25]);
         if (iv == null) {
            iv = ZERO_IV;
         }

         cipher.init(mode, keySpec, new IvParameterSpec(iv), new SecureRandom());
         byte[] output = cipher.doFinal(data);
         if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[7]);
            debug.out(7, DES3 + messages[27]);
         }

         return output;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /**
    * Returns the 20-byte tag of data under key; a provider returning any other length is rejected,
    * with the actual and expected lengths as message arguments.
    */
   static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
      byte[] mac;

      try {
         Mac hmac = Mac.getInstance(messages[12]);
         SecretKeySpec keySpec = new SecretKeySpec(key, messages[14]);
         hmac.init(keySpec);
         hmac.update(data);
         mac = hmac.doFinal();
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      if (mac.length != SHA1_DIGEST_SIZE) {
         throw new KrbCryptoException(messages[13], new Integer[]{new Integer(mac.length), new Integer(SHA1_DIGEST_SIZE)});
      } else {
         if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[7]);
            debug.out(7, DES3 + messages[15]);
            debug.out(7, mac);
         }

         return mac;
      }
   }

   /**
    * Writes value big-endian into the first four bytes of out and leaves the rest, which lets
    * callers fill out[4] with a purpose byte. Example: 11 gives 00 00 00 0B.
    */
   static final void intToBytesMSBF(int value, byte[] out) {
      out[0] = (byte)(value >>> 24);
      out[1] = (byte)(value >>> 16);
      out[2] = (byte)(value >>> 8);
      out[3] = (byte)value;
   }

   /**
    * Same encoding into a new 4-byte array for deriveKey(key, usage); because 4 bytes is not one
    * block, that constant is folded to 8.
    */
   private static final byte[] intToBytesMSBF(int value) {
      byte[] out = new byte[4];
      out[0] = (byte)(value >>> 24);
      out[1] = (byte)(value >>> 16);
      out[2] = (byte)(value >>> 8);
      out[3] = (byte)value;
      return out;
   }

   /**
    * Folds the password text to 21 bytes, expands them to a 24-byte key, then derives the final
    * key from it with the 8-byte constant kerberos.
    */
   public static final byte[] stringToKey(String password) throws KrbCryptoException {
      if (password == null) {
         I18NException.throwIllegalArgumentException(messages[2]);
      }

      byte[] folded = (new NFoldHelper(password)).fold(NFOLD_SIZE);
      byte[] baseKey = makeKey(folded);
      return deriveKey(baseKey, KERBEROS);
   }

   public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
      // The salt is appended to the password before folding; a null salt uses the password alone.
      return salt != null ? stringToKey(password + salt) : stringToKey(password);
   }

   public static final byte[] deriveKey(byte[] key, String constant) throws KrbCryptoException {
      if (constant == null) {
         I18NException.throwIllegalArgumentException(messages[0]);
      }

      byte[] bytes;

      try {
         // Encodes with the charset named in the message table, falling back to the platform
         // default if that encoding throws.
         bytes = constant.getBytes(messages[1]);
      } catch (Exception e) {
         bytes = constant.getBytes();
      }

      return deriveKey(key, bytes);
   }

   public static final byte[] deriveKey(byte[] key, int usage) throws KrbCryptoException {
      return deriveKey(key, intToBytesMSBF(usage));
   }

   public static final byte[] deriveKey(byte[] key, byte[] constant) throws KrbCryptoException {
      if (key == null) {
         I18NException.throwIllegalArgumentException(messages[17]);
      }

      if (constant == null) {
         I18NException.throwIllegalArgumentException(messages[0]);
      }

      if (key.length != KEY_SIZE) {
         I18NException.throwIllegalArgumentException(messages[18], new Integer[]{new Integer(KEY_SIZE), new Integer(key.length)});
      }

      byte[] block = null;
      byte[] keyMaterial = new byte[NFOLD_SIZE];
      byte[] input;
      // An 8-byte constant is copied so the loop can overwrite it without touching the caller's
      // array; any other length is folded to exactly one block.
      if (constant.length == BLOCK_SIZE) {
         input = new byte[BLOCK_SIZE];
         System.arraycopy(constant, 0, input, 0, BLOCK_SIZE);
      } else {
         input = (new NFoldHelper(constant)).fold(BLOCK_SIZE);
      }

      int offset = 0;

      // chain DES3 encryptions until 21 bytes of key material are produced
      while(offset < NFOLD_SIZE) {
         block = des3encrypt(input, null, key, Cipher.ENCRYPT_MODE);
         if (NFOLD_SIZE - offset <= BLOCK_SIZE) {
            System.arraycopy(block, 0, keyMaterial, offset, NFOLD_SIZE - offset);
            break;
         }

         System.arraycopy(block, 0, keyMaterial, offset, BLOCK_SIZE);
         System.arraycopy(block, 0, input, 0, BLOCK_SIZE);
         offset += BLOCK_SIZE;
      }

      // Intermediate blocks are zeroed once done; block is non-null here because the loop body
      // runs at least once.
      Arrays.fill(input, (byte)0);
      Arrays.fill(block, (byte)0);
      // Turns the 21 bytes into the 24-byte key through the same expansion that stringToKey uses.
      byte[] derivedKey = makeKey(keyMaterial);
      if (Krb5Debug.on(7)) {
         Krb5Debug debug = new Krb5Debug(messages[3] + Thread.currentThread().getName() + messages[7]);
         debug.out(7, DES3 + messages[16]);
      }

      return derivedKey;
   }

   // expands 21 random bytes into a 24-byte key, 7 bytes per DES key plus a byte built from their low bits
   private static final byte[] makeKey(byte[] material) {
      if (material == null) {
         I18NException.throwIllegalArgumentException(messages[20]);
      }

      if (material.length != NFOLD_SIZE) {
         I18NException.throwIllegalArgumentException(messages[19], new Integer[]{new Integer(material.length), new Integer(NFOLD_SIZE)});
      }

      byte[] key = new byte[KEY_SIZE];

      for(int i = 0; i < 3; ++i) {
         System.arraycopy(material, i * 7, key, i * 8, 7);
         // The eighth byte collects the low bit of each of the seven copied bytes into bits 1
         // through 7. Example: low bits 1,0,0,0,0,0,1 give (1<<1)|(1<<7) = 0x82, and setParity is
         // then called on the 8-byte group at that offset.
         key[i * 8 + 7] = (byte)((key[i * 8] & 1) << 1 | (key[i * 8 + 1] & 1) << 2 | (key[i * 8 + 2] & 1) << 3 | (key[i * 8 + 3] & 1) << 4 | (key[i * 8 + 4] & 1) << 5 | (key[i * 8 + 5] & 1) << 6 | (key[i * 8 + 6] & 1) << 7);
         DesKeyParity.setParity(key, i * 8);
      }

      return key;
   }

   /**
    * Strings of length 0 or at least 2 come back as the same char array, unchanged.
    */
   private static char[] decodeChars(String s) {
      char[] chars = s.toCharArray();
      int length;

      do {
         length = chars.length;
         if (length >= 2 || length == 0) {
            return chars;
         }
      } while (length == 0);

      // single-character strings are masked with a fixed key
      chars[0] ^= 0x51;
      return chars;
   }

   /**
    * XORs each character with a key chosen by its index modulo 5, cycling through five values,
    * then returns the interned string.
    */
   private static String decodeString(char[] chars) {
      int length = chars.length;
      int index = 0;
      boolean checkEnd = length != 1;

      while(true) {
         if (checkEnd) {
            if (length <= index) {
               return (new String(chars)).intern();
            }

            checkEnd = false;
            continue;
         }

         int key;
         switch(index % 5) {
         case 0:
            key = 103;
            break;
         case 1:
            key = 114;
            break;
         case 2:
            key = 12;
            break;
         case 3:
            key = 79;
            break;
         default:
            key = 81;
         }

         chars[index] = (char) (chars[index] ^ key);
         ++index;
         checkEnd = true;
      }
   }
}

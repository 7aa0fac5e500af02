/*
 * Checks the three encryption types that CipherProvider.forEType builds for numbers 16, 17 and 18.
 * Well-formed encrypt, decrypt and string-to-key calls must fail with a KrbCryptoException that
 * wraps NoSuchAlgorithmException. Malformed arguments must be refused with their own exceptions,
 * and the n-fold helper must reproduce fixed hex vectors. eTypes gives each test a fresh provider
 * array, and assertWall is the shared check on the wrapped failure.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class EncryptionTypesTest {
    /**
     * Key usage passed to every call that takes one.
     */
    static final int USAGE = 11;

    static CipherProvider[] eTypes() throws KrbCryptoException {
        return new CipherProvider[] {CipherProvider.forEType(16), CipherProvider.forEType(17), CipherProvider.forEType(18)};
    }

    /**
     * Matches on message text, so the check holds only while the wrapper keeps the cause's class
     * name in its message.
     */
    private static void assertWall(KrbCryptoException e) {
        assertTrue(e.getMessage().contains("NoSuchAlgorithmException"), e.getMessage());
    }

    @Test
    void encryptAndDecryptRunToTheCipherLookup() throws Exception {
        for (CipherProvider eType : eTypes()) {
            // A key of the provider's own size lets the call go on until the cipher lookup fails.
            byte[] key = new byte[eType.keySize()];
            assertEquals(eType.eType(), eType.keyType());
            assertWall(assertThrows(KrbCryptoException.class, () -> eType.encrypt(new byte[10], key, USAGE)));
            // 48 bytes is expected to clear decrypt's length check, unlike the 11 bytes refused in
            // the next test.
            assertWall(assertThrows(KrbCryptoException.class, () -> eType.decrypt(new byte[48], key, USAGE)));
        }
        assertWall(assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password", "SALT")));
        assertWall(assertThrows(KrbCryptoException.class, () -> Aes128CtsHmacSha1.stringToKeyWithSalt("password", "SALT")));
        assertWall(assertThrows(KrbCryptoException.class, () -> Aes256CcmEType.stringToKey("password", "SALT")));
    }

    @Test
    void badArgumentsAndFormsWithoutKeyUsageAreRefused() throws Exception {
        for (CipherProvider eType : eTypes()) {
            byte[] key = new byte[eType.keySize()];
            assertThrows(IllegalArgumentException.class, () -> eType.encrypt(null, key, USAGE));
            assertThrows(IllegalArgumentException.class, () -> eType.encrypt(new byte[8], null, USAGE));
            assertThrows(IllegalArgumentException.class, () -> eType.encrypt(new byte[8], new byte[5], USAGE));
            assertThrows(IllegalArgumentException.class, () -> eType.encrypt(new byte[8], key, new byte[3], USAGE));
            assertThrows(IllegalArgumentException.class, () -> eType.decrypt(new byte[11], key, USAGE));
            // Forms with no key-usage argument must throw UnsupportedOperationException, whatever
            // their other inputs.
            assertThrows(UnsupportedOperationException.class, () -> eType.encrypt(new byte[8], key));
            assertThrows(UnsupportedOperationException.class, () -> eType.decrypt(new byte[8], key, new byte[8]));
        }
        // An unsupported number, here 23, makes forEType throw.
        assertThrows(KrbCryptoException.class, () -> CipherProvider.forEType(23));
    }

    @Test
    void nFoldGivesTheVectorsOfRfc3961() {
        // fold(n) returns n bytes: "012345" (6 bytes) grows to 8, "password" (8) shrinks to 7, and
        // "kerberos" (8) grows to 21, so both directions are covered.
        assertArrayEquals(HexFormat.of().parseHex("be072631276b1955"), new NFoldHelper("012345").fold(8));
        assertArrayEquals(HexFormat.of().parseHex("78a07b6caf85fa"), new NFoldHelper("password").fold(7));
        assertArrayEquals(HexFormat.of().parseHex("8372c236344e5f1550cd0747e15d62ca7a5a3bcea4"),
                          new NFoldHelper("kerberos").fold(21));
    }
}

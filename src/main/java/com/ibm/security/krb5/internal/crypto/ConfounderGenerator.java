package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for the confounders of the encryption types.
 */
final class ConfounderGenerator {
    private static final SecureRandom random = new SecureRandom();

    private ConfounderGenerator() {
    }

    static byte[] bytes(int count) {
        byte[] confounder = new byte[count];
        random.nextBytes(confounder);
        return confounder;
    }
}

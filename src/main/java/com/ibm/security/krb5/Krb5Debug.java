package com.ibm.security.krb5;

import com.ibm.security.jgss.Debug;

/**
 * The trace of the Kerberos classes: each line starts with the prefix given, and goes to the
 * library's Debug output under the same categories.
 */
public class Krb5Debug {
    private static final Debug debug = new Debug();

    private final String prefix;

    public Krb5Debug(String prefix) {
        this.prefix = prefix;
    }

    public static boolean on(int category) {
        return debug.on(category);
    }

    public void out(int category, String message) {
        debug.out(category, prefix + message);
    }

    public void out(int category, byte[] bytes) {
        debug.out(category, bytes);
    }
}

/*
 * Builds messages from the general properties resource, formatting them with MessageFormat when
 * arguments are given, and throws a GSSException, IllegalArgumentException or
 * UnsupportedOperationException that carries them.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws the library's exceptions with messages looked up by key and formatted with their
 * arguments.
 */
public final class I18NException {

    private I18NException() {
    }

    /**
     * With null args the looked-up text is returned unchanged, so braces in it are not read as
     * MessageFormat patterns; a key absent from the resource comes back as the key itself.
     */
    public static String message(String key, Object[] args) {
        String text = PropertyResource.getGeneralInstance().getString(key);
        return args == null ? text : MessageFormat.format(text, args);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(message(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }
}

package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;

/**
 * A Kerberos failure with its error code (RFC 4120, 7.5.9; 0 where none applies). The message
 * is a text, or a key to look up and format with its arguments.
 */
public class KrbException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(int returnCode, String message, boolean isText) {
        super(isText ? message : I18NException.message(message, null));
        this.returnCode = returnCode;
    }

    /** A failure whose messages belong to the named class. */
    public KrbException(String className, String message, Object[] args) {
        super(I18NException.message(message, args));
        this.returnCode = 0;
    }

    public KrbException(String className, String message, boolean isText) {
        this(0, message, isText);
    }

    public int returnCode() {
        return returnCode;
    }
}

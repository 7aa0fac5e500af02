package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error (RFC 4120, 7.5.9), such as 31 (integrity check failed),
 * 37 (clock skew too great) or 41 (message out of order or not matching its request).
 */
public class KrbApErrException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code, "Kerberos error " + code, true);
    }

    public KrbApErrException(int code, String message, Object[] args) {
        super(code, I18NException.message(message, args), true);
    }
}

package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A credential as one mechanism holds it (a mechanism credential element).
 */
public interface GSSCredentialSpi {

    GSSNameSpi getName() throws GSSException;

    /** Remaining lifetime in seconds for initiating contexts. */
    int getInitLifetime() throws GSSException;

    /** Remaining lifetime in seconds for accepting contexts. */
    int getAcceptLifetime() throws GSSException;

    boolean isInitiatorCredential() throws GSSException;

    boolean isAcceptorCredential() throws GSSException;

    Oid getMechanism();

    void dispose() throws GSSException;
}

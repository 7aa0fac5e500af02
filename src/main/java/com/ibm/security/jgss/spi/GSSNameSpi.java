package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name as one mechanism holds it (a mechanism name element).
 */
public interface GSSNameSpi {

    boolean equals(GSSNameSpi other) throws GSSException;

    /** The mechanism's part of the exported name token. */
    byte[] export() throws GSSException;

    Oid getMechanism();

    Oid getStringNameType();

    boolean isAnonymousName();
}

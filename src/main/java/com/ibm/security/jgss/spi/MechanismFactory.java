package com.ibm.security.jgss.spi;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Makes the name, credential and context elements of one mechanism. A provider names its
 * factory class, which has a public constructor without arguments.
 */
public interface MechanismFactory {

    Oid[] getNameTypes() throws GSSException;

    GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException;

    GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    GSSCredentialSpi getCredentialElement(GSSNameSpi name, int acceptLifetime, int usage, int initLifetime)
        throws GSSException;

    /** An initiator's context with the peer. */
    GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime) throws GSSException;

    /** An acceptor's context. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException;

    /** An acceptor's context run for the given context of the caller. */
    GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext parent) throws GSSException;

    /** A context imported from an interprocess token. */
    GSSContextSpi getMechanismContext(byte[] interProcessToken) throws GSSException;
}

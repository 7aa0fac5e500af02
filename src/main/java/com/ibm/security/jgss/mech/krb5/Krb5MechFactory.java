/*
 * Exposes the Kerberos mechanism's OID and a Provider entry that points at this class, and turns
 * generic SPI requests into Krb5NameElement, Krb5CredElement and Krb5Context objects. The casts in
 * the credential and context methods expect elements this mechanism created; any others fail with
 * ClassCastException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.Arrays;
import java.util.Objects;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos V5 mechanism (RFC 1964, RFC 4121), OID 1.2.840.113554.1.2.2.
 */
public class Krb5MechFactory implements MechanismFactory {
    private static final Oid MECHANISM_OID = oid("1.2.840.113554.1.2.2");
    /**
     * Declared after MECHANISM_OID because provider() reads it; in the other order, the property
     * key would end in null.
     */
    private static final Provider PROVIDER = provider();

    public static Oid getMechanismOid() {
        return MECHANISM_OID;
    }

    /** The provider that names this factory for the mechanism. */
    public static Provider getProvider() {
        return PROVIDER;
    }

    @SuppressWarnings("deprecation")
    private static Provider provider() {
        Provider provider = new Provider("Krb5Mech", 1.0, "Kerberos V5 GSS-API mechanism") {
            private static final long serialVersionUID = 1L;
        };
        // The property key is GSSManagerImpl's prefix followed by the dotted OID, and its value is
        // this class's name.
        provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + MECHANISM_OID,
                     Krb5MechFactory.class.getName());
        return provider;
    }

    private static Oid oid(String dotted) {
        try {
            return new Oid(dotted);
        } catch (GSSException e) {
            // The dotted string is a constant, so a failure here surfaces as an error during class
            // initialisation.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Oid[] getNameTypes() {
        // Null entries in the name element's list are dropped.
        return Arrays.stream(Krb5NameElement.getNameTypes()).filter(Objects::nonNull).toArray(Oid[]::new);
    }

    @Override
    public GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException {
        return new Krb5NameElement(nameStr, nameType);
    }

    @Override
    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new Krb5NameElement(name, nameType);
    }

    @Override
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int acceptLifetime, int usage, int initLifetime)
        throws GSSException {
        // Only the initiate lifetime and the usage reach the credential.
        return new Krb5CredElement((Krb5NameElement) name, initLifetime, usage);
    }

    @Override
    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
        throws GSSException {
        return new Krb5Context((Krb5NameElement) peer, (Krb5CredElement) myCred, lifetime);
    }

    @Override
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) throws GSSException {
        return new Krb5Context((Krb5CredElement) myCred);
    }

    @Override
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext parent) throws GSSException {
        // The parent context does not affect the result, which is the same acceptor context as one
        // built without a parent.
        return getMechanismContext(myCred);
    }

    @Override
    public GSSContextSpi getMechanismContext(byte[] interProcessToken) throws GSSException {
        // a Kerberos context is not transferable
        throw new GSSException(GSSException.UNAVAILABLE);
    }
}

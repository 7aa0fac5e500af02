package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager {
    public static Oid MECH_TYPE_KRB5;
    public static Oid MECH_TYPE_KRB5_RFC1510;
    public static Oid MECH_TYPE_SPKM1;
    public static Oid MECH_TYPE_SPKM2;
    public static Oid MECH_TYPE_SPNEGO;
    public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";
    public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = "".length();
    private MechanismRegistry registry = null;
    private static String[] strings = {toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars(""))};

    public GSSManagerImpl() throws GSSException {
        registry = new MechanismRegistry();
    }

    @Override
    public Oid[] getMechs() {
        return registry.getMechs();
    }

    @Override
    public Oid[] getMechsForName(Oid nameType) {
        return registry.getMechsForName(nameType);
    }

    @Override
    public Oid[] getNamesForMech(Oid mechOid) throws GSSException {
        return registry.getNamesForMech(mechOid);
    }

    @Override
    public GSSName createName(String nameStr, Oid nameType) throws GSSException {
        return new GSSNameImpl(this, nameStr, nameType);
    }

    @Override
    public GSSName createName(byte[] name, Oid nameType) throws GSSException {
        return new GSSNameImpl(this, name, nameType);
    }

    @Override
    public GSSName createName(String nameStr, Oid nameType, Oid mechType) throws GSSException {
        return new GSSNameImpl(this, nameStr, nameType, mechType);
    }

    @Override
    public GSSName createName(byte[] name, Oid nameType, Oid mechType) throws GSSException {
        return new GSSNameImpl(this, name, nameType, mechType);
    }

    @Override
    public GSSCredential createCredential(int usage) throws GSSException {
        return new GSSCredentialImpl(this, usage);
    }

    @Override
    public GSSCredential createCredential(GSSName name, int lifetime, Oid mech, int usage)
    throws GSSException {
        return new GSSCredentialImpl(this, name, lifetime, mech, usage);
    }

    @Override
    public GSSCredential createCredential(GSSName name, int lifetime, Oid[] mechs, int usage)
    throws GSSException {
        return new GSSCredentialImpl(this, name, lifetime, mechs, usage);
    }

    @Override
    public GSSContext createContext(GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
    throws GSSException {
        return new GSSContextImpl(this, peer, mech, myCred, lifetime);
    }

    @Override
    public GSSContext createContext(GSSCredential myCred) throws GSSException {
        return new GSSContextImpl(this, myCred);
    }

    @Override
    public GSSContext createContext(byte[] interProcessToken) throws GSSException {
        return new GSSContextImpl(this, interProcessToken);
    }

    @Override
    public void addProviderAtFront(Provider p, Oid mech_oid) throws GSSException {
        registry.addProviderAtFront(p, mech_oid);
    }

    @Override
    public void addProviderAtEnd(Provider p, Oid mech_oid) throws GSSException {
        registry.addProviderAtEnd(p, mech_oid);
    }

    public static boolean useSubjectCredsOnly() {
        String property = AccessController.doPrivileged(new SubjectCredsOnlyAction());

        if (property == null) {
            return true;
        }

        return new Boolean(property).booleanValue();
    }

    final static Oid getKrb5MechType() {
        return MECH_TYPE_KRB5;
    }

    MechanismFactory getMechanismFactory(Oid mechOid) {
        return registry.getMechanismFactory(mechOid);
    }

    GSSNameSpi createNameElement(String name, Oid nameType, Oid mechType) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2], new String[] {mechType.toString()});
        }

        return factory.getNameElement(name, nameType);
    }

    GSSNameSpi createNameElement(byte[] name, Oid nameType, Oid mechType) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[2], new String[] {mechType.toString()});
        }

        return factory.getNameElement(name, nameType);
    }

    public GSSCredentialSpi createMechCredential(GSSNameSpi name, int lifetime, int usage, int initiatorLifetime, Oid mechOid)
    throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechOid);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[0], new String[] {mechOid.toString()});
        }

        return factory.getCredentialElement(name, lifetime, usage, initiatorLifetime);
    }

    public GSSContextSpi createMechContext(GSSNameSpi myName, GSSCredentialSpi myCred, int ttl, Oid mechType)
    throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[] {mechType.toString()});
        }

        return factory.getMechanismContext(myName, myCred, ttl);
    }

    public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mechType) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[] {mechType.toString()});
        }

        return factory.getMechanismContext(myCred);
    }

    public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mechType, GSSContext parent) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[] {mechType.toString()});
        }

        return factory.getMechanismContext(myCred, parent);
    }

    public GSSContextSpi createMechContext(byte[] interProcessToken, Oid mechType) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mechType);

        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, strings[1], new String[] {mechType.toString()});
        }

        return factory.getMechanismContext(interProcessToken);
    }

    public GSSNameImpl createName(GSSNameSpi nameElement) throws GSSException {
        return new GSSNameImpl(this, nameElement);
    }

    GSSCredentialImpl createCredentialImpl(GSSCredentialSpi elements) throws GSSException {
        return new GSSCredentialImpl(this, elements);
    }

    // First step of restoring an obfuscated string literal.
    private static char[] toDecodedChars(String s) {
        char[] sc = s.toCharArray();
        char[] chars = sc;

        if (chars.length >= 2 || chars.length == 0) {
            return sc;
        }

        chars[0] ^= '\b';

        return sc;
    }

    // Second step: XOR with a five-character key, then intern.
    private static String toDecodedString(char[] s) {
        char[] sc = s;

        for (int i = 0, n = sc.length; i < n; i++) {
            switch(i % 5) {
                case 0:
                    sc[i] ^= '\"';

                    break;
                case 1:
                    sc[i] ^= '\u000b';

                    break;
                case 2:
                    sc[i] ^= '\u0010';

                    break;
                case 3:
                    sc[i] ^= 'e';

                    break;
                default:
                    sc[i] ^= '\b';
            }
        }

        return new String(sc).intern();
    }

    static {
        try {
            MECH_TYPE_KRB5 = new Oid(strings[3]);
            MECH_TYPE_KRB5_RFC1510 = new Oid(strings[6]);
            MECH_TYPE_SPKM1 = new Oid(strings[4]);
            MECH_TYPE_SPKM2 = new Oid(strings[7]);
            MECH_TYPE_SPNEGO = new Oid(strings[5]);
        } catch (Exception e) {
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, toDecodedString(toDecodedChars("")) + e);
        }
    }
}

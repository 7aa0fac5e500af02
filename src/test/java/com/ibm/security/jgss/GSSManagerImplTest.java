/*
 * Checks name handling and provider order in GSSManagerImpl for the Kerberos mechanism. Names are
 * canonicalized to mechanism names, exported and read back. An unknown mechanism gives BAD_MECH,
 * and a host-based name missing its service or its host gives BAD_NAME. A provider added at the
 * front takes over name creation, while one added at the end does not.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class GSSManagerImplTest {
    static final Oid KRB5 = Krb5MechFactory.getMechanismOid();

    @Test
    void namesAreCanonicalizedExportedAndReadBack() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        assertArrayEquals(new Oid[] {KRB5}, manager.getMechs());
        assertArrayEquals(new Oid[] {KRB5}, manager.getMechsForName(GSSName.NT_HOSTBASED_SERVICE));

        GSSName user = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME).canonicalize(KRB5);
        GSSName service = manager.createName("HTTP@www.example.com", GSSName.NT_HOSTBASED_SERVICE, KRB5);

        assertEquals("alice@EXAMPLE.COM", user.toString());
        // The host-based form service@host becomes the principal form service/host@REALM.
        assertEquals("HTTP/www.example.com@EXAMPLE.COM", service.toString());
        assertEquals(GSSName.NT_HOSTBASED_SERVICE, service.getStringNameType());
        assertTrue(service.isMN());
        GSSName imported = manager.createName(service.export(), GSSName.NT_EXPORT_NAME);
        assertEquals(service, imported);
        // The imported service name is equal to its source but not to the user name.
        assertFalse(user.equals(imported));
        GSSName guest = manager.createName("guest", GSSName.NT_ANONYMOUS, KRB5);
        assertTrue(guest.isAnonymous());
        // Two anonymous names made from the same text are expected to be unequal.
        assertFalse(guest.equals(manager.createName("guest", GSSName.NT_ANONYMOUS, KRB5)));
        // A name not canonicalized to a mechanism cannot be exported and gives NAME_NOT_MN.
        assertEquals(GSSException.NAME_NOT_MN, assertThrows(GSSException.class,
            () -> manager.createName("bob@EXAMPLE.COM", GSSName.NT_USER_NAME).export()).getMajor());
    }

    @Test
    void unknownMechanismAndBadHostBasedNamesAreRefused() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        Oid unknown = new Oid("1.2.3.4");
        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class,
            () -> manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, unknown)).getMajor());
        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class,
            () -> manager.getNamesForMech(unknown)).getMajor());
        for (String name : new String[] {"@www.example.com", "HTTP@"}) {
            assertEquals(GSSException.BAD_NAME, assertThrows(GSSException.class,
                () -> manager.createName(name, GSSName.NT_HOSTBASED_SERVICE, KRB5)).getMajor());
        }
    }

    /** A factory whose names are all one element. */
    public static class MarkedFactory extends Krb5MechFactory {
        /**
         * Static because the provider entry names the factory class rather than an instance, so
         * the test sets the returned name before creating names.
         */
        static GSSNameSpi marked;

        @Override
        public GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException {
            return marked;
        }
    }

    @Test
    void providerAddedAtFrontServesTheMechanism() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        MarkedFactory.marked = new Krb5MechFactory().getNameElement("marked@EXAMPLE.COM", GSSName.NT_USER_NAME);
        Provider provider = new Provider("Test", "1.0", "test") { };
        // Maps the mechanism OID string to the factory class name.
        provider.put(KRB5.toString(), MarkedFactory.class.getName());

        // Added at the end, the provider is not used, and createName still returns the name that
        // was asked for.
        manager.addProviderAtEnd(provider, KRB5);
        assertEquals("alice@EXAMPLE.COM", manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, KRB5).toString());
        // Added at the front with a null mechanism, MarkedFactory now serves the mechanism, so
        // every name comes back as the marked one.
        manager.addProviderAtFront(provider, null);
        assertEquals("marked@EXAMPLE.COM",
            manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, KRB5).toString());
    }
}

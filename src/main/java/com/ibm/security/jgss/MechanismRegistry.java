/*
 * Keeps an ordered list of provider, mechanism and factory entries. The same mechanism may appear
 * under several providers, and lookups take the earliest entry. A provider added at the front has
 * its existing entries moved forward; one added at the end skips pairs already present. Factories
 * are loaded by class name from the provider's properties when an entry is made, and each
 * non-private method is synchronized on the registry.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanism factories of a GSSManagerImpl, in order of preference. A provider names the
 * factory class of a mechanism under the property GSS_PROVIDER_PROPERTY_PREFIX + the mechanism's
 * OID. The Kerberos V5 mechanism is built in.
 */
class MechanismRegistry {

    private static final class Entry {
        final Provider provider;
        final Oid mech;
        final MechanismFactory factory;

        Entry(Provider provider, Oid mech, MechanismFactory factory) {
            this.provider = provider;
            this.mech = mech;
            this.factory = factory;
        }
    }

    /**
     * Preference order: earlier entries win in getMechanismFactory and come first in getMechs.
     */
    private final List<Entry> entries = new ArrayList<Entry>();

    MechanismRegistry() throws GSSException {
        // Kerberos V5 is registered first, so it leads until a provider is added at the front.
        addProviderAtEnd(Krb5MechFactory.getProvider(), Krb5MechFactory.getMechanismOid());
    }

    synchronized Oid[] getMechs() {
        // A mechanism offered by several providers is listed once, at its earliest position.
        Set<Oid> mechs = new LinkedHashSet<Oid>();
        for (Entry entry : entries) {
            mechs.add(entry.mech);
        }
        return mechs.toArray(new Oid[0]);
    }

    synchronized Oid[] getMechsForName(Oid nameType) {
        Set<Oid> mechs = new LinkedHashSet<Oid>();
        for (Oid mech : getMechs()) {
            try {
                // A mechanism is listed when the name type is among the types its factory reports.
                if (nameType.containedIn(getNamesForMech(mech))) {
                    mechs.add(mech);
                }
            } catch (GSSException e) {
                // a mechanism that can't list its name types serves none
            }
        }
        return mechs.toArray(new Oid[0]);
    }

    synchronized Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getMechanismFactory(mech);
        if (factory == null) {
            throw new GSSException(GSSException.BAD_MECH);
        }
        return factory.getNameTypes();
    }

    synchronized MechanismFactory getMechanismFactory(Oid mech) {
        for (Entry entry : entries) {
            if (entry.mech.equals(mech)) {
                return entry.factory;
            }
        }
        return null;
    }

    synchronized void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        List<Entry> added = entriesOf(p, mech);
        // Walking backward while inserting at index 0 leaves the added entries at the front in the
        // order they were found; removing the provider's old entry first avoids a duplicate pair.
        for (int i = added.size() - 1; i >= 0; i--) {
            remove(p, added.get(i).mech);
            entries.add(0, added.get(i));
        }
    }

    synchronized void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        for (Entry entry : entriesOf(p, mech)) {
            // Pairs already registered keep their place, and the new entry is dropped.
            if (!contains(p, entry.mech)) {
                entries.add(entry);
            }
        }
    }

    private boolean contains(Provider p, Oid mech) {
        for (Entry entry : entries) {
            if (entry.provider.equals(p) && entry.mech.equals(mech)) {
                return true;
            }
        }
        return false;
    }

    private void remove(Provider p, Oid mech) {
        entries.removeIf(entry -> entry.provider.equals(p) && entry.mech.equals(mech));
    }

    // The entries for the mechanism the provider names, or for all it names when mech is null
    private List<Entry> entriesOf(Provider p, Oid mech) throws GSSException {
        List<Entry> found = new ArrayList<Entry>();
        // With a mechanism given, the provider must name a factory for it, or newFactory throws
        // BAD_MECH.
        if (mech != null) {
            found.add(new Entry(p, mech, newFactory(p, mech)));
            return found;
        }
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX)) {
                Oid named;
                try {
                    // Keys whose text after GSS_PROVIDER_PROPERTY_PREFIX_LEN characters does not
                    // parse as an OID are skipped.
                    named = new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
                } catch (GSSException e) {
                    continue; // not a mechanism property
                }
                found.add(new Entry(p, named, newFactory(p, named)));
            }
        }
        return found;
    }

    private static MechanismFactory newFactory(Provider p, Oid mech) throws GSSException {
        String className = p.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech.toString());
        if (className == null) {
            throw new GSSException(GSSException.BAD_MECH);
        }
        try {
            // The factory class is loaded and initialized through the provider's class loader, or
            // through the system loader when the provider's class reports none.
            ClassLoader loader = p.getClass().getClassLoader();
            Class<?> factoryClass = Class.forName(className, true,
                loader != null ? loader : ClassLoader.getSystemClassLoader());
            return (MechanismFactory) factoryClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any loading, instantiation or cast failure becomes FAILURE, with the original
            // exception kept as its cause.
            GSSException ge = new GSSException(GSSException.FAILURE, 0, e.toString());
            ge.initCause(e);
            throw ge;
        }
    }
}

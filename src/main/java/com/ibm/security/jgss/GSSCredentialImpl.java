/*
 * Holds one credential element per mechanism, obtained from the manager through add, and answers
 * name, lifetime and usage queries from those elements. The constructors funnel into add after
 * applying the null-name and default-mechanism rules, or wrap a single element a mechanism already
 * made. Each name, lifetime, usage and mechanism query checks disposal, so after dispose they
 * throw NO_CRED.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSSCredential over mechanism credential elements, one a mechanism. Where the caller gives
 * no name, each mechanism takes its default principal; where it gives no mechanism, the
 * manager's first.
 */
public class GSSCredentialImpl implements GSSCredential {
    private final GSSManagerImpl manager;
    /**
     * Insertion order is kept, so getName() reports the first mechanism added and getMechs lists
     * mechanisms in the order they were added.
     */
    private final Map<Oid, GSSCredentialSpi> elements = new LinkedHashMap<Oid, GSSCredentialSpi>();
    private boolean disposed;

    GSSCredentialImpl(GSSManagerImpl manager, int usage) throws GSSException {
        // No name, default lifetime and no mechanism, which the next constructor turns into the
        // manager's first mechanism.
        this(manager, null, DEFAULT_LIFETIME, (Oid) null, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid mech, int usage) throws GSSException {
        this(manager, name, lifetime, new Oid[] {mech != null ? mech : manager.getMechs()[0]}, usage);
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSName name, int lifetime, Oid[] mechs, int usage)
    throws GSSException {
        this.manager = manager;
        // A null array means every mechanism the manager offers, each getting its own element.
        if (mechs == null) {
            mechs = manager.getMechs();
        }
        for (Oid mech : mechs) {
            // The one lifetime serves as both the init and the accept lifetime; a mechanism listed
            // twice makes add throw DUPLICATE_ELEMENT.
            add(name, lifetime, lifetime, mech, usage);
        }
    }

    GSSCredentialImpl(GSSManagerImpl manager, GSSCredentialSpi element) {
        this.manager = manager;
        elements.put(element.getMechanism(), element);
    }

    /** The element for the mechanism, or null when the credential has none. */
    GSSCredentialSpi getElement(Oid mech) throws GSSException {
        checkDisposed();
        return elements.get(mech);
    }

    private void checkDisposed() throws GSSException {
        if (disposed) {
            throw new GSSException(GSSException.NO_CRED);
        }
    }

    private GSSCredentialSpi element(Oid mech) throws GSSException {
        GSSCredentialSpi element = getElement(mech);
        if (element == null) {
            throw new GSSException(GSSException.BAD_MECH);
        }
        return element;
    }

    private GSSCredentialSpi first() throws GSSException {
        checkDisposed();
        return elements.values().iterator().next();
    }

    @Override
    public void dispose() throws GSSException {
        // Disposes each element once and clears the map; the flag makes repeated calls do nothing.
        if (!disposed) {
            for (GSSCredentialSpi element : elements.values()) {
                element.dispose();
            }
            elements.clear();
            disposed = true;
        }
    }

    @Override
    public GSSName getName() throws GSSException {
        return manager.createName(first().getName());
    }

    @Override
    public GSSName getName(Oid mech) throws GSSException {
        return manager.createName(element(mech).getName());
    }

    @Override
    public int getRemainingLifetime() throws GSSException {
        // Takes the minimum over the init and accept lifetimes the elements support, starting from
        // INDEFINITE_LIFETIME; for example, an initiating element at 3600 and an accepting one at
        // 7200 give 3600.
        int lifetime = INDEFINITE_LIFETIME;
        for (GSSCredentialSpi element : elements.values()) {
            if (element.isInitiatorCredential()) {
                lifetime = Math.min(lifetime, element.getInitLifetime());
            }
            if (element.isAcceptorCredential()) {
                lifetime = Math.min(lifetime, element.getAcceptLifetime());
            }
        }
        // Checked after the loop: a disposed credential has an empty map, so the loop does nothing
        // before the throw.
        checkDisposed();
        return lifetime;
    }

    @Override
    public int getRemainingInitLifetime(Oid mech) throws GSSException {
        GSSCredentialSpi element = element(mech);
        // An element that cannot be used in this role reports 0 instead of its lifetime.
        return element.isInitiatorCredential() ? element.getInitLifetime() : 0;
    }

    @Override
    public int getRemainingAcceptLifetime(Oid mech) throws GSSException {
        GSSCredentialSpi element = element(mech);
        return element.isAcceptorCredential() ? element.getAcceptLifetime() : 0;
    }

    @Override
    public int getUsage() throws GSSException {
        boolean initiate = false;
        boolean accept = false;
        for (GSSCredentialSpi element : elements.values()) {
            // Usage of the whole credential is the union of its elements' roles; for example, one
            // initiate-only and one accept-only element give INITIATE_AND_ACCEPT.
            initiate |= element.isInitiatorCredential();
            accept |= element.isAcceptorCredential();
        }
        checkDisposed();
        return usage(initiate, accept);
    }

    @Override
    public int getUsage(Oid mech) throws GSSException {
        GSSCredentialSpi element = element(mech);
        return usage(element.isInitiatorCredential(), element.isAcceptorCredential());
    }

    private static int usage(boolean initiate, boolean accept) {
        if (initiate && accept) {
            return INITIATE_AND_ACCEPT;
        }
        return initiate ? INITIATE_ONLY : ACCEPT_ONLY;
    }

    @Override
    public Oid[] getMechs() throws GSSException {
        checkDisposed();
        return elements.keySet().toArray(new Oid[0]);
    }

    @Override
    public void add(GSSName name, int initLifetime, int acceptLifetime, Oid mech, int usage) throws GSSException {
        checkDisposed();
        // Only one element per mechanism is kept; adding a mechanism again is rejected rather than
        // replacing its element.
        if (elements.containsKey(mech)) {
            throw new GSSException(GSSException.DUPLICATE_ELEMENT);
        }
        // A null name passes a null name element to the manager; otherwise the name's element for
        // this mechanism is used, which throws BAD_MECH for a mechanism name bound elsewhere.
        GSSNameSpi nameElement = name == null ? null : ((GSSNameImpl) name).getElement(mech);
        // The manager takes the accept lifetime before the usage and the init lifetime after it.
        elements.put(mech, manager.createMechCredential(nameElement, acceptLifetime, usage, initLifetime, mech));
    }

    @Override
    public boolean equals(Object another) {
        return another instanceof GSSCredentialImpl && ((GSSCredentialImpl) another).elements.equals(elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }
}

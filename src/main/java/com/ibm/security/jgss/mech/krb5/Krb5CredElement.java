/*
 * Builds the credential once, at construction, from the Subject of the current access control
 * context. Initiate usage looks for a TGT, falling back to an AS exchange with a stored client
 * key, and accept usage gathers service keys. A usage whose part is not found throws NO_CRED.
 * Krb5Context then reads the TGT through getTicket and the service keys through getKey, and
 * failure maps Kerberos and I/O errors to GSSExceptions for both classes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KdcExchange;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KDCRep;

import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A Kerberos credential taken from the caller's Subject, as JAAS filled it: to initiate, the
 * TGT (or, where the Subject holds the client's key and no TGT, one got with the AS exchange);
 * to accept, the service's keys, as KerberosKeys or from a KeyTab.
 */
class Krb5CredElement implements GSSCredentialSpi {
    private KerberosTicket tgt;
    private KerberosKey[] keys;
    private final KerberosPrincipal principal;

    @SuppressWarnings("removal")
    Krb5CredElement(Krb5NameElement name, int initLifetime, int usage) throws GSSException {
        Subject subject = Subject.getSubject(AccessController.getContext());
        PrincipalName wanted = name == null ? null : name.getPrincipalName();
        if (subject != null && usage != GSSCredential.ACCEPT_ONLY) {
            tgt = initiatorTicket(subject, wanted, initLifetime);
        }
        if (subject != null && usage != GSSCredential.INITIATE_ONLY) {
            keys = acceptorKeys(subject, wanted);
        }
        // INITIATE_AND_ACCEPT needs both parts; with no Subject, every usage ends here with
        // NO_CRED.
        if ((tgt == null && usage != GSSCredential.ACCEPT_ONLY) || (keys == null && usage != GSSCredential.INITIATE_ONLY)) {
            throw new GSSException(GSSException.NO_CRED);
        }
        // The name comes from the TGT's client when there is one, otherwise from the first service
        // key; the check above guarantees that one of them is set.
        principal = tgt != null ? tgt.getClient() : keys[0].getPrincipal();
    }

    static PrincipalName principalName(KerberosPrincipal principal) throws GSSException {
        try {
            return new PrincipalName(principal.getName(), principal.getNameType());
        } catch (KrbException e) {
            throw failure(GSSException.BAD_NAME, e);
        }
    }

    /**
     * Minor status is 0 and the message is the cause's own; the cause stays chained for callers.
     */
    static GSSException failure(int major, Exception cause) {
        GSSException e = new GSSException(major, 0, cause.getMessage());
        e.initCause(cause);
        return e;
    }

    private static boolean fits(KerberosPrincipal principal, PrincipalName wanted) throws GSSException {
        // A null wanted name accepts any principal.
        return wanted == null || principalName(principal).matches(wanted);
    }

    private static KerberosTicket initiatorTicket(Subject subject, PrincipalName wanted, int lifetime)
        throws GSSException {
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
            // A ticket counts as a TGT when its server name starts with krbtgt/; the first live
            // one for a fitting client wins.
            if (!ticket.isDestroyed() && ticket.getServer().getName().startsWith("krbtgt/")
                && fits(ticket.getClient(), wanted)) {
                return ticket;
            }
        }
        for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
            if (!key.isDestroyed() && fits(key.getPrincipal(), wanted)) {
                // Only the first live fitting key is used for the AS exchange, and a null result
                // from it makes the constructor throw NO_CRED.
                return asExchange(subject, key.getPrincipal(), lifetime);
            }
        }
        return null;
    }

    // Gets the client's TGT from its KDC with the client's key of the reply's encryption type
    private static KerberosTicket asExchange(Subject subject, KerberosPrincipal client, int lifetime)
        throws GSSException {
        try {
            KdcExchange exchange = KdcExchange.asRequest(principalName(client), lifetime);
            KDCRep rep = exchange.getReply();
            for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
                // The key must match both the client and the etype the KDC chose for the reply's
                // enc-part; with no such key, null is returned.
                if (key.getPrincipal().equals(client) && key.getKeyType() == rep.encPartEType) {
                    return exchange.getTicket(rep, new EncryptionKey(key.getKeyType(), key.getEncoded()));
                }
            }
            return null;
        } catch (KrbException | IOException e) {
            // KDC and network errors become NO_CRED with the cause attached.
            throw failure(GSSException.NO_CRED, e);
        }
    }

    private static KerberosKey[] acceptorKeys(Subject subject, PrincipalName wanted) throws GSSException {
        List<KerberosKey> found = new ArrayList<KerberosKey>();
        for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
            if (!key.isDestroyed() && fits(key.getPrincipal(), wanted)) {
                found.add(key);
            }
        }
        for (KeyTab keyTab : subject.getPrivateCredentials(KeyTab.class)) {
            // Without a wanted name the keytab's own principal is used; with one, the keytab's
            // keys are looked up for that name.
            KerberosPrincipal owner = wanted == null ? keyTab.getPrincipal()
                : new KerberosPrincipal(wanted.toString(), wanted.getNameType());
            // Keytabs are read only while no keys have been found, so KerberosKeys in the Subject
            // take precedence and only the first keytab that yields keys contributes.
            if (found.isEmpty() && owner != null) {
                found.addAll(List.of(keyTab.getKeys(owner)));
            }
        }
        // Null, not an empty array, tells the constructor there are no acceptor keys.
        return found.isEmpty() ? null : found.toArray(new KerberosKey[0]);
    }

    KerberosTicket getTicket() {
        return tgt;
    }

    /** The service key of the encryption type, or null. */
    EncryptionKey getKey(int eType) {
        // The first key of the etype wins, and its bytes are copied into a new EncryptionKey.
        for (KerberosKey key : keys) {
            if (key.getKeyType() == eType) {
                return new EncryptionKey(eType, key.getEncoded());
            }
        }
        return null;
    }

    @Override
    public GSSNameSpi getName() throws GSSException {
        return new Krb5NameElement(principalName(principal));
    }

    @Override
    public int getInitLifetime() {
        if (tgt == null) {
            return 0;
        }
        // Remaining TGT lifetime in seconds, clamped to 0 after expiry.
        return (int) Math.max(0, (tgt.getEndTime().getTime() - System.currentTimeMillis()) / 1000);
    }

    @Override
    public int getAcceptLifetime() {
        return keys == null ? 0 : GSSCredential.INDEFINITE_LIFETIME;
    }

    @Override
    public boolean isInitiatorCredential() {
        return tgt != null;
    }

    @Override
    public boolean isAcceptorCredential() {
        return keys != null;
    }

    @Override
    public Oid getMechanism() {
        return Krb5MechFactory.getMechanismOid();
    }

    @Override
    public void dispose() {
        // Only drops the references; the ticket and keys in the Subject are left as they are.
        tgt = null;
        keys = null;
    }
}

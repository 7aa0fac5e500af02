/*
 * Builds subjects that hold either a TGT or a service key, and checks that GSSManagerImpl makes
 * credentials only from what the subject holds. The static helpers are shared with the context
 * tests. Initiator credentials take their name and lifetime from the TGT. Acceptor credentials
 * take the key's principal and an indefinite lifetime. A missing ticket, the wrong principal or
 * the wrong usage gives NO_CRED.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.junit.jupiter.api.Test;

class GSSCredentialImplTest {
    static final String SERVICE = "HTTP/www.example.com@TEST.REALM";

    static Subject subjectWithTgt() {
        long now = System.currentTimeMillis();
        Subject subject = new Subject();
        // The ticket ends one hour after now and carries a 16-byte session key of type 17, so the
        // remaining lifetime starts just under 3600 seconds.
        subject.getPrivateCredentials().add(new KerberosTicket(new byte[] {0x61, 0x00},
            new KerberosPrincipal("alice@TEST.REALM"), new KerberosPrincipal("krbtgt/TEST.REALM@TEST.REALM"),
            new byte[16], 17, new boolean[32], new Date(now), new Date(now), new Date(now + 3600_000), null, null));
        return subject;
    }

    static Subject subjectWithServiceKey() {
        Subject subject = new Subject();
        // The service key is 16 zero bytes of type 17 with version number 1, under the same
        // principal the acceptor test expects as its name.
        subject.getPrivateCredentials().add(new KerberosKey(new KerberosPrincipal(SERVICE), new byte[16], 17, 1));
        return subject;
    }

    static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            // Unwraps the checked exception, so callers and assertThrows see the GSSException
            // thrown in the action rather than the wrapper.
            throw e.getException();
        }
    }

    @Test
    void initiatorCredentialComesFromTheTgtInTheSubject() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        GSSCredential cred = as(subjectWithTgt(), () -> manager.createCredential(GSSCredential.INITIATE_ONLY));

        assertEquals("alice@TEST.REALM", cred.getName().toString());
        assertEquals(GSSCredential.INITIATE_ONLY, cred.getUsage());
        int lifetime = cred.getRemainingLifetime();
        // The lifetime is counted in seconds to the end time an hour ahead, and the lower bound
        // allows for the time the test has already taken.
        assertTrue(lifetime > 3500 && lifetime <= 3600, "lifetime " + lifetime);
        // A delta of 1 allows the clock to pass a second boundary between the two calls.
        assertEquals(lifetime, cred.getRemainingInitLifetime(Krb5MechFactory.getMechanismOid()), 1);
    }

    @Test
    void credentialsThatTheSubjectDoesNotHoldAreRefused() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        assertEquals(GSSException.NO_CRED, assertThrows(GSSException.class,
            () -> as(new Subject(), () -> manager.createCredential(GSSCredential.INITIATE_ONLY))).getMajor());
        GSSName bob = manager.createName("bob@TEST.REALM", GSSName.NT_USER_NAME);
        // The subject's TGT belongs to alice, so a credential for bob is refused.
        assertEquals(GSSException.NO_CRED, assertThrows(GSSException.class, () -> as(subjectWithTgt(),
            () -> manager.createCredential(bob, 0, Krb5MechFactory.getMechanismOid(), GSSCredential.INITIATE_ONLY))).getMajor());
        // A TGT alone gives no acceptor credential, because acceptance needs a service key.
        assertEquals(GSSException.NO_CRED, assertThrows(GSSException.class,
            () -> as(subjectWithTgt(), () -> manager.createCredential(GSSCredential.ACCEPT_ONLY))).getMajor());
    }

    @Test
    void acceptorCredentialComesFromTheServiceKey() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        GSSCredential cred = as(subjectWithServiceKey(), () -> manager.createCredential(GSSCredential.ACCEPT_ONLY));

        assertEquals(SERVICE, cred.getName().toString());
        assertEquals(GSSCredential.ACCEPT_ONLY, cred.getUsage());
        assertEquals(GSSCredential.INDEFINITE_LIFETIME, cred.getRemainingLifetime());
    }
}

/*
 * Drives a Kerberos GSS context until its first cryptographic step, under a subject that holds a
 * made-up TGT or a service key of zero bytes. It expects a GSSException caused by
 * KrbCryptoException, with the context still not established. It also checks that per-message
 * calls before establishment give NO_CONTEXT and that tokens with bad framing give
 * DEFECTIVE_TOKEN. The helpers build AP-REQ messages from Kerby types and frame them as RFC 2743
 * tokens.
 */
package com.ibm.security.jgss;

import static com.ibm.security.jgss.GSSCredentialImplTest.as;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.ByteArrayOutputStream;

import org.apache.kerby.kerberos.kerb.type.ap.ApOptions;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class GSSContextImplTest {

    private static GSSContext initiator(GSSManagerImpl manager) throws GSSException {
        // A host-based name has the form service@host.
        GSSName service = manager.createName("HTTP@www.example.com", GSSName.NT_HOSTBASED_SERVICE);
        return manager.createContext(service, Krb5MechFactory.getMechanismOid(), null, GSSContext.DEFAULT_LIFETIME);
    }

    // RFC 2743, 3.1 framing of a Kerberos token with the token id given
    private static byte[] frame(byte tokId, byte[] body) throws Exception {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        inner.write(Krb5MechFactory.getMechanismOid().getDER());
        // The token id is followed by a zero byte, so id 1 gives 01 00, the AP-REQ token id of RFC
        // 4121.
        inner.write(new byte[] {tokId, 0});
        inner.write(body);
        int length = inner.size();
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        // Tag 0x60, then 0x82 and two length bytes, so this framing holds only for inner lengths
        // up to 65535; 300 bytes, for example, gives 0x01 0x2C.
        token.write(new byte[] {0x60, (byte) 0x82, (byte) (length >> 8), (byte) length});
        inner.writeTo(token);
        return token.toByteArray();
    }

    private static EncryptedData sealed() {
        EncryptedData data = new EncryptedData();
        data.setEType(EncryptionType.AES128_CTS_HMAC_SHA1_96);
        // Sixty-four zero bytes form well-formed encrypted data, but they do not decrypt under the
        // test keys.
        data.setCipher(new byte[64]);
        return data;
    }

    private static byte[] apReq() throws Exception {
        Ticket ticket = new Ticket();
        ticket.setRealm("TEST.REALM");
        ticket.setSname(new PrincipalName("HTTP/www.example.com@TEST.REALM"));
        ticket.setEncryptedEncPart(sealed());
        ApReq apReq = new ApReq();
        apReq.setApOptions(new ApOptions());
        apReq.setTicket(ticket);
        apReq.setEncryptedAuthenticator(sealed());
        return apReq.encode();
    }

    @Test
    void initiatorRunsToTheWallAtItsTgsAuthenticator() throws Exception {
        GSSContext context = initiator(new GSSManagerImpl());

        GSSException e = assertThrows(GSSException.class,
            () -> as(GSSCredentialImplTest.subjectWithTgt(), () -> context.initSecContext(new byte[0], 0, 0)));

        assertEquals(GSSException.FAILURE, e.getMajor());
        assertInstanceOf(KrbCryptoException.class, e.getCause());
        assertFalse(context.isEstablished());
    }

    @Test
    void acceptorRunsToTheWallAtTheTicket() throws Exception {
        // A null credential makes the acceptor look for its key in the subject in effect when the
        // token is accepted.
        GSSContext context = new GSSManagerImpl().createContext((org.ietf.jgss.GSSCredential) null);
        byte[] token = frame((byte) 1, apReq());

        GSSException e = assertThrows(GSSException.class, () -> as(GSSCredentialImplTest.subjectWithServiceKey(),
            () -> context.acceptSecContext(token, 0, token.length)));

        assertInstanceOf(KrbCryptoException.class, e.getCause());
        assertFalse(context.isEstablished());
    }

    @Test
    void perMessageCallsNeedAContextAndTokensTheirFraming() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        GSSContext context = initiator(manager);
        assertEquals(GSSException.NO_CONTEXT, assertThrows(GSSException.class,
            () -> context.wrap(new byte[] {1}, 0, 1, new MessageProp(true))).getMajor());
        // export also requires an established context.
        assertEquals(GSSException.NO_CONTEXT, assertThrows(GSSException.class, context::export).getMajor());

        byte[] unframed = apReq();
        byte[] wrongTokenId = frame((byte) 2, apReq());
        // Each bad token goes to a fresh acceptor, so the failure depends on the token and not on
        // state left by an earlier attempt.
        for (byte[] token : new byte[][] {unframed, wrongTokenId}) {
            GSSContext acceptor = manager.createContext((org.ietf.jgss.GSSCredential) null);
            assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class, () -> as(
                GSSCredentialImplTest.subjectWithServiceKey(), () -> acceptor.acceptSecContext(token, 0, token.length))).getMajor());
        }
        // The manager refuses to import these bytes as a context and reports UNAVAILABLE.
        assertEquals(GSSException.UNAVAILABLE, assertThrows(GSSException.class,
            () -> manager.createContext(wrongTokenId)).getMajor());
    }
}

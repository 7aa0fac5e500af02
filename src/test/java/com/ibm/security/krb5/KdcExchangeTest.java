/*
 * Starts an embedded Kerby KDC on loopback, using one port for both TCP and UDP, with
 * preauthentication off and one principal, alice. Each test writes a krb5.conf that lists KDCs and
 * points java.security.krb5.conf at it. The tests run AS requests against the KDC and check the
 * reply fields, the KDC error code, and moving on past a KDC that is not listening. They also pass
 * ReplyValidator handmade replies that each differ from the request in one field. The
 * configuration is static and shared, so each test that talks to the KDC rewrites the file first.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AS exchange against a real KDC (Apache Kerby on loopback), and the checks of a reply.
 */
class KdcExchangeTest {
    static final String REALM = "TEST.REALM";
    static SimpleKdcServer kdc;
    static int port;
    @TempDir
    static Path dir;

    @BeforeAll
    static void startKdc() throws Exception {
        // Opens a TCP socket on a free port and a UDP socket on the same number, to find a port
        // free for both; both are closed before the KDC binds it.
        try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
            port = tcp.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("localhost");
        kdc.setAllowUdp(true);
        kdc.setKdcTcpPort(port);
        kdc.setKdcUdpPort(port);
        // With preauthentication off, an AS request for alice gets a reply without any
        // pre-authentication data.
        kdc.getKdcConfig().setBoolean(KdcConfigKey.PREAUTH_REQUIRED, false);
        kdc.init();
        kdc.start();
        kdc.createPrincipal("alice@" + REALM, "secret");
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
        // Clears the property so that later test classes do not read a configuration from the
        // removed temporary directory.
        System.clearProperty("java.security.krb5.conf");
    }

    static void configure(String kdcList) throws Exception {
        File conf = dir.resolve("krb5.conf").toFile();
        // The list "localhost:88 localhost:99", for example, gives a realm block with the lines
        // "kdc = localhost:88" and "kdc = localhost:99", in that order.
        StringBuilder text = new StringBuilder("[libdefaults]\n default_realm = " + REALM + "\n[realms]\n " + REALM + " = {\n");
        for (String entry : kdcList.split(" ")) {
            text.append("  kdc = ").append(entry).append('\n');
        }
        Files.writeString(conf.toPath(), text.append(" }\n").toString());
        System.setProperty("java.security.krb5.conf", conf.getPath());
    }

    @Test
    void asExchangeGetsTheReplyThenReachesTheWall() throws Exception {
        configure("localhost:" + port);
        PrincipalName alice = new PrincipalName("alice@" + REALM);
        KdcExchange exchange = KdcExchange.asRequest(alice, 0);

        KDCRep rep = exchange.getReply();

        assertEquals(KDCRep.KRB_AS_REP, rep.msgType);
        assertEquals("alice@" + REALM, rep.cname.toString());
        assertEquals(REALM, rep.crealm);
        // A zero key with the length for the reply's type, 24 bytes for 16, 16 for 17 and 32
        // otherwise; getTicket is then expected to fail with a message naming
        // NoSuchAlgorithmException.
        EncryptionKey key = new EncryptionKey(rep.encPartEType, new byte[rep.encPartEType == 16 ? 24 : rep.encPartEType == 17 ? 16 : 32]);
        KrbCryptoException wall = assertThrows(KrbCryptoException.class, () -> exchange.getTicket(rep, key));
        assertTrue(wall.getMessage().contains("NoSuchAlgorithmException"));
    }

    @Test
    void credentialFromTheClientsKeyRunsTheAsExchangeToTheWall() throws Exception {
        configure("localhost:" + port);
        Subject subject = new Subject();
        // The subject holds alice's key but no ticket, so the credential requires an AS exchange;
        // the test expects NO_CRED caused by KrbCryptoException.
        subject.getPrivateCredentials().add(new KerberosKey(new KerberosPrincipal("alice@" + REALM), new byte[16], 17, 1));
        GSSManagerImpl manager = new GSSManagerImpl();

        PrivilegedActionException e = assertThrows(PrivilegedActionException.class, () -> Subject.doAs(subject,
            (PrivilegedExceptionAction<GSSCredential>) () -> manager.createCredential(GSSCredential.INITIATE_ONLY)));

        assertEquals(GSSException.NO_CRED, ((GSSException) e.getException()).getMajor());
        assertInstanceOf(KrbCryptoException.class, e.getException().getCause());
    }

    @Test
    void unknownClientGetsTheKdcErrorCode() throws Exception {
        configure("localhost:" + port);
        KrbException e = assertThrows(KrbException.class,
            () -> KdcExchange.asRequest(new PrincipalName("nobody@" + REALM), 0).getReply());
        // 6 is the KDC error code for a client principal that is not in the database.
        assertEquals(6, e.returnCode());
    }

    @Test
    void closedKdcIsPassedForTheNextOne() throws Exception {
        int closed;
        // Binds and closes a server socket to get a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The closed port is listed first, so a reply shows that the exchange moved on to the
        // second KDC.
        configure("localhost:" + closed + " localhost:" + port);
        assertEquals("alice@" + REALM,
            KdcExchange.asRequest(new PrincipalName("alice@" + REALM), 0).getReply().cname.toString());

        configure("localhost:" + closed);
        // With only the closed KDC listed, the IOException reaches the caller.
        assertThrows(java.io.IOException.class,
            () -> KdcExchange.asRequest(new PrincipalName("alice@" + REALM), 0).getReply());
    }

    @Test
    void replyValidatorRefusesRepliesThatDoNotMatch() throws Exception {
        PrincipalName client = new PrincipalName("alice@" + REALM);
        PrincipalName server = new PrincipalName("krbtgt/" + REALM + "@" + REALM);
        long now = System.currentTimeMillis();
        // The request asks for etype 17, sets no options, and gives a till time one hour ahead,
        // which the reply's end time must not pass.
        KDCReq req = new KDCReq(KDCReq.KRB_AS_REQ, null, new KDCReqBody(new KDCOptions(), client, REALM, server,
            null, new KerberosTime(now + 3600_000), null, 1, new int[] {17}, null));

        assertDoesNotThrow(() -> ReplyValidator.validateReply(req, reply(client, server, REALM, now)));

        KDCRep otherServer = reply(client, new PrincipalName("krbtgt/OTHER@" + REALM), REALM, now);
        assertEquals(41, assertThrows(KrbApErrException.class, () -> ReplyValidator.validateReply(req, otherServer)).returnCode());
        KDCRep otherRealm = reply(client, server, "OTHER", now);
        assertEquals(41, assertThrows(KrbApErrException.class, () -> ReplyValidator.validateReply(req, otherRealm)).returnCode());
        KDCRep forwardable = reply(client, server, REALM, now);
        // The reply is marked FORWARDABLE although the request did not ask for it, so the
        // validator refuses it with 41.
        forwardable.encKDCRepPart.flags.set(KDCOptions.FORWARDABLE);
        assertEquals(41, assertThrows(KrbApErrException.class, () -> ReplyValidator.validateReply(req, forwardable)).returnCode());
        KDCRep tooLong = reply(client, server, REALM, now);
        // An end time two hours ahead passes the request's till time of one hour.
        tooLong.encKDCRepPart.endtime = new KerberosTime(now + 7200_000);
        assertEquals(41, assertThrows(KrbApErrException.class, () -> ReplyValidator.validateReply(req, tooLong)).returnCode());
        KDCRep skewed = reply(client, server, REALM, now);
        // A start time 3000 seconds ahead is well beyond the 300-second skew, so the check gives
        // 37 rather than 41.
        skewed.encKDCRepPart.starttime = new KerberosTime(now + 3000_000);
        assertEquals(37, assertThrows(KrbApErrException.class, () -> ReplyValidator.validateReply(req, skewed)).returnCode());
        // The reply's key was built as bytes 1 to 16, so this expects the refused reply's session
        // key to read back as 16 zero bytes.
        assertArrayEquals(new byte[16], skewed.encKDCRepPart.key.getBytes());
    }

    private static KDCRep reply(PrincipalName client, PrincipalName server, String srealm, long now) {
        KDCRep rep = new KDCRep();
        rep.cname = client;
        rep.encKDCRepPart = new EncKDCRepPart();
        rep.encKDCRepPart.key = new EncryptionKey(17, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        rep.encKDCRepPart.sname = server;
        rep.encKDCRepPart.srealm = srealm;
        rep.encKDCRepPart.flags = new KDCOptions();
        rep.encKDCRepPart.starttime = new KerberosTime(now);
        rep.encKDCRepPart.endtime = new KerberosTime(now + 3600_000);
        return rep;
    }
}

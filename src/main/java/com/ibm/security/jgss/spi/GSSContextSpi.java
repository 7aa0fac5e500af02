package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context as one mechanism runs it.
 */
public interface GSSContextSpi {
    /** Context flags of RFC 2744, as requested and as established. */
    int DELEG_FLAG = 1;
    int MUTUAL_FLAG = 2;
    int REPLAY_FLAG = 4;
    int SEQUENCE_FLAG = 8;
    int CONF_FLAG = 16;
    int INTEG_FLAG = 32;
    int ANON_FLAG = 64;

    /** The next context token of the initiator, or null when none is to be sent. */
    byte[] initSecContext(byte[] inputToken, int requestFlags) throws GSSException;

    /** The next context token of the acceptor, or null when none is to be sent. */
    byte[] acceptSecContext(byte[] inputToken) throws GSSException;

    boolean isEstablished();

    boolean isInitiator();

    /** The flags of the established context. */
    int getContextFlags();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    Oid getMech();

    boolean isTransferable();

    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

    byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException;

    void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException;

    byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException;

    void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
                   MessageProp msgProp) throws GSSException;

    byte[] export() throws GSSException;

    void dispose() throws GSSException;
}

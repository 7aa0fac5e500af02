/*
 * Wraps one mechanism context behind the GSSContext interface and forwards establishment,
 * protection and query calls to it. Three constructors set the role. An initiator picks its
 * mechanism, the manager's first when none is given, and creates the mechanism context at once. An
 * acceptor defers that until acceptSecContext reads the mechanism OID from the first token's 0x60
 * header, and an imported inter-process token yields a rebuilt context whose role comes from the
 * mechanism. Request flags and lifetime change only on an initiator before establishment, and
 * per-message calls pass through established(), so they fail until the mechanism reports
 * establishment and again after dispose.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A GSSContext over a mechanism's context. Before establishment it holds what the caller
 * requests; the initiator's mechanism context is made with the context, the acceptor's when the
 * first token names its mechanism.
 */
public class GSSContextImpl implements GSSContext {
    private final GSSManagerImpl manager;
    private final boolean initiator;
    /**
     * Null for an acceptor until its first token arrives, and again after dispose; the queries
     * below check it for null before use.
     */
    private GSSContextSpi mechContext;
    /**
     * Kept so the acceptor can take the element matching the mechanism its first token names; null
     * passes a null credential element to the manager.
     */
    private GSSCredentialImpl myCred;
    /**
     * Starts with confidentiality and integrity requested; request() sets or clears single bits,
     * and initSecContext passes the whole mask on every call.
     */
    private int requestFlags = GSSContextSpi.CONF_FLAG | GSSContextSpi.INTEG_FLAG;
    /**
     * Reported by getLifetime until establishment, after which the mechanism's own lifetime is
     * returned instead.
     */
    private int lifetime;

    GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
    throws GSSException {
        this.manager = manager;
        this.initiator = true;
        this.lifetime = lifetime;
        if (mech == null) {
            // With no mechanism given, the manager's first mechanism in preference order is used.
            mech = manager.getMechs()[0];
        }
        // The peer must be this package's name type so its element for the chosen mechanism can be
        // taken; a peer already bound to another mechanism makes getElement throw BAD_MECH.
        if (!(peer instanceof GSSNameImpl)) {
            throw new GSSException(GSSException.BAD_NAME);
        }
        this.myCred = (GSSCredentialImpl) myCred;
        // A credential with no element for this mechanism yields null here rather than an error.
        GSSCredentialSpi credElement = myCred == null ? null : this.myCred.getElement(mech);
        mechContext = manager.createMechContext(((GSSNameImpl) peer).getElement(mech), credElement, lifetime, mech);
    }

    /**
     * Acceptor: only the credential is kept, and the mechanism context is built in
     * acceptSecContext once the first token names a mechanism.
     */
    GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred) {
        this.manager = manager;
        this.initiator = false;
        this.myCred = (GSSCredentialImpl) myCred;
    }

    GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken) throws GSSException {
        this.manager = manager;
        // The inter-process token uses the same 0x60 framing, so tokenMech finds its mechanism;
        // the role is then taken from the rebuilt context.
        mechContext = manager.createMechContext(interProcessToken, tokenMech(interProcessToken));
        this.initiator = mechContext.isInitiator();
    }

    // RFC 2743, 3.1: a context token is 0x60, a DER length, the mechanism OID, then the mechanism's part
    static Oid tokenMech(byte[] token) throws GSSException {
        // Only the tag, the length and the DER OID are read; the length is read just to move past
        // it. A token that ends early surfaces as DEFECTIVE_TOKEN.
        try {
            InputStream in = new ByteArrayInputStream(token);
            if (in.read() != 0x60) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            readLength(in);
            return new Oid(in);
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    /**
     * Decodes a DER length. For a first byte above 0x80, its low seven bits count the big-endian
     * length bytes that follow, e.g. 0x82 0x01 0x2C gives 300; a smaller first byte such as 0x25
     * is the length itself, 37. End of stream throws IOException, which callers turn into
     * DEFECTIVE_TOKEN.
     */
    private static int readLength(InputStream in) throws IOException {
        int length = in.read();
        if (length < 0) {
            throw new IOException();
        }
        if (length > 0x80) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException();
                }
                length = (length << 8) | b;
            }
        }
        return length;
    }

    // Reads one context token from the stream, keeping each byte as it was read
    private static byte[] readToken(InputStream in) throws GSSException {
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        // The tag and length bytes pass through this wrapper, so they land in token. The content
        // is then read straight from the underlying stream and appended, giving back the full
        // token with its header, which tokenMech and the mechanism both need.
        InputStream copying = new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    token.write(b);
                }
                return b;
            }
        };
        try {
            if (copying.read() != 0x60) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            int length = readLength(copying);
            // Reads exactly the length declared in the header, so the stream is left at the next
            // token; a shorter read means the stream ended inside this token.
            byte[] content = in.readNBytes(length);
            if (content.length != length) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            token.write(content);
            return token.toByteArray();
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    /**
     * A null token means the mechanism has nothing to send, so nothing is written.
     */
    private static void write(OutputStream out, byte[] token) throws GSSException {
        if (token != null) {
            try {
                out.write(token);
            } catch (IOException e) {
                throw new GSSException(GSSException.FAILURE, 0, e.toString());
            }
        }
    }

    /**
     * Gate for the per-message calls and export: throws NO_CONTEXT both before establishment and
     * after dispose has cleared the mechanism context.
     */
    private GSSContextSpi established() throws GSSException {
        if (mechContext == null || !mechContext.isEstablished()) {
            throw new GSSException(GSSException.NO_CONTEXT);
        }
        return mechContext;
    }

    @Override
    public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
        // Only an initiator with a live, not yet established context may continue the exchange;
        // after establishment or dispose this throws FAILURE.
        if (!initiator || mechContext == null || mechContext.isEstablished()) {
            throw new GSSException(GSSException.FAILURE);
        }
        byte[] input = null;
        // A null buffer marks the first call and reaches the mechanism as null; otherwise exactly
        // len bytes from offset are copied into a fresh array.
        if (inputBuf != null) {
            input = new byte[len];
            System.arraycopy(inputBuf, offset, input, 0, len);
        }
        return mechContext.initSecContext(input, requestFlags);
    }

    @Override
    public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        // Calls the byte variant with no input token and writes whatever it returns; the result is
        // the number of bytes written, 0 when the mechanism produced no token.
        byte[] token = initSecContext(null, 0, 0);
        write(outStream, token);
        return token == null ? 0 : token.length;
    }

    @Override
    public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
        // Rejects an initiator, and an acceptor whose context is already established.
        if (initiator || (mechContext != null && mechContext.isEstablished())) {
            throw new GSSException(GSSException.FAILURE);
        }
        byte[] input = new byte[len];
        System.arraycopy(inToken, offset, input, 0, len);
        // First token only: the mechanism OID in its header picks the mechanism and the matching
        // credential element, and this context is passed to the manager along with them.
        if (mechContext == null) {
            Oid mech = tokenMech(input);
            GSSCredentialSpi credElement = myCred == null ? null : myCred.getElement(mech);
            mechContext = manager.createMechContext(credElement, mech, this);
        }
        return mechContext.acceptSecContext(input);
    }

    @Override
    public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        // readToken consumes exactly one framed token, so tokens may arrive back to back on one
        // stream.
        byte[] token = readToken(inStream);
        write(outStream, acceptSecContext(token, 0, token.length));
    }

    @Override
    public boolean isEstablished() {
        return mechContext != null && mechContext.isEstablished();
    }

    @Override
    public void dispose() throws GSSException {
        if (mechContext != null) {
            mechContext.dispose();
            // Clearing the reference makes a second dispose do nothing and sends later per-message
            // calls to NO_CONTEXT.
            mechContext = null;
        }
    }

    @Override
    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        return established().getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    @Override
    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        return established().wrap(inBuf, offset, len, msgProp);
    }

    @Override
    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        byte[] data;
        try {
            // The whole input is read into memory and wrapped as a single token.
            data = inStream.readAllBytes();
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
        write(outStream, wrap(data, 0, data.length, msgProp));
    }

    @Override
    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        return established().unwrap(inBuf, offset, len, msgProp);
    }

    @Override
    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        // Streaming unwrap is handed to the mechanism context, where wrap and getMIC read the
        // stream here first.
        established().unwrap(inStream, outStream, msgProp);
    }

    @Override
    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        return established().getMIC(inMsg, offset, len, msgProp);
    }

    @Override
    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        GSSContextSpi context = established();
        try {
            byte[] data = inStream.readAllBytes();
            write(outStream, context.getMIC(data, 0, data.length, msgProp));
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    @Override
    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
                          MessageProp msgProp) throws GSSException {
        established().verifyMIC(inTok, tokOffset, tokLen, inMsg, msgOffset, msgLen, msgProp);
    }

    @Override
    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
        GSSContextSpi context = established();
        try {
            byte[] token = tokStream.readAllBytes();
            byte[] data = msgStream.readAllBytes();
            context.verifyMIC(token, 0, token.length, data, 0, data.length, msgProp);
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    @Override
    public byte[] export() throws GSSException {
        return established().export();
    }

    private void request(int flag, boolean state) throws GSSException {
        if (!initiator || isEstablished()) {
            throw new GSSException(GSSException.FAILURE);
        }
        // Sets or clears one bit. For example, requestMutualAuth(true) ORs MUTUAL_FLAG into the
        // default confidentiality and integrity mask, and requestConf(false) then clears the
        // confidentiality bit.
        requestFlags = state ? requestFlags | flag : requestFlags & ~flag;
    }

    private boolean state(int flag) {
        // Before establishment the answer reflects what was requested; afterwards it reflects the
        // flags the mechanism reports for the established context.
        int flags = isEstablished() ? mechContext.getContextFlags() : requestFlags;
        return (flags & flag) != 0;
    }

    @Override
    public void requestMutualAuth(boolean state) throws GSSException {
        request(GSSContextSpi.MUTUAL_FLAG, state);
    }

    @Override
    public void requestReplayDet(boolean state) throws GSSException {
        request(GSSContextSpi.REPLAY_FLAG, state);
    }

    @Override
    public void requestSequenceDet(boolean state) throws GSSException {
        request(GSSContextSpi.SEQUENCE_FLAG, state);
    }

    @Override
    public void requestCredDeleg(boolean state) throws GSSException {
        request(GSSContextSpi.DELEG_FLAG, state);
    }

    @Override
    public void requestAnonymity(boolean state) throws GSSException {
        request(GSSContextSpi.ANON_FLAG, state);
    }

    @Override
    public void requestConf(boolean state) throws GSSException {
        request(GSSContextSpi.CONF_FLAG, state);
    }

    @Override
    public void requestInteg(boolean state) throws GSSException {
        request(GSSContextSpi.INTEG_FLAG, state);
    }

    @Override
    public void requestLifetime(int lifetime) throws GSSException {
        if (!initiator || isEstablished()) {
            throw new GSSException(GSSException.FAILURE);
        }
        this.lifetime = lifetime;
    }

    @Override
    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        // the mechanisms here bind no channel
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    @Override
    public boolean getCredDelegState() {
        return state(GSSContextSpi.DELEG_FLAG);
    }

    @Override
    public boolean getMutualAuthState() {
        return state(GSSContextSpi.MUTUAL_FLAG);
    }

    @Override
    public boolean getReplayDetState() {
        return state(GSSContextSpi.REPLAY_FLAG);
    }

    @Override
    public boolean getSequenceDetState() {
        return state(GSSContextSpi.SEQUENCE_FLAG);
    }

    @Override
    public boolean getAnonymityState() {
        return state(GSSContextSpi.ANON_FLAG);
    }

    @Override
    public boolean isTransferable() throws GSSException {
        return mechContext != null && mechContext.isTransferable();
    }

    @Override
    public boolean isProtReady() {
        // Protection is reported ready only once the context is fully established.
        return isEstablished();
    }

    @Override
    public boolean getConfState() {
        return state(GSSContextSpi.CONF_FLAG);
    }

    @Override
    public boolean getIntegState() {
        return state(GSSContextSpi.INTEG_FLAG);
    }

    @Override
    public int getLifetime() {
        return isEstablished() ? mechContext.getLifetime() : lifetime;
    }

    @Override
    public GSSName getSrcName() throws GSSException {
        GSSNameSpi name = mechContext == null ? null : mechContext.getSrcName();
        // Names come from the mechanism context and are wrapped as mechanism names by the manager;
        // before an acceptor's first token, or after dispose, there is none.
        return name == null ? null : manager.createName(name);
    }

    @Override
    public GSSName getTargName() throws GSSException {
        GSSNameSpi name = mechContext == null ? null : mechContext.getTargName();
        return name == null ? null : manager.createName(name);
    }

    @Override
    public Oid getMech() throws GSSException {
        return mechContext == null ? null : mechContext.getMech();
    }

    @Override
    public GSSCredential getDelegCred() throws GSSException {
        return null;
    }

    @Override
    public boolean isInitiator() throws GSSException {
        return initiator;
    }
}

/*
 * Keeps a caller's name as a string or as bytes with its type, and turns it into
 * mechanism-specific elements through the manager, caching one per mechanism. Once mechElement is
 * set, the name is a mechanism name and can gain no element for another mechanism. Export,
 * toString, the name type and anonymity then come from that element. Exported name tokens are
 * parsed on construction into such an element, and export writes the same layout back.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSSName over mechanism name elements. A name created for a mechanism, or read from an
 * exported name token, is a mechanism name (MN); any other name gets its element for a
 * mechanism when it is canonicalized to it.
 */
public class GSSNameImpl implements GSSName {
    /** The host-based service name type of RFC 2743, 4.1. */
    public static final Oid NT_HOSTBASED_SERVICE_RFC2743 = oid("1.3.6.1.5.6.2");

    private final GSSManagerImpl manager;
    /**
     * The name as the caller gave it: either nameStr or nameBytes is set, together with nameType;
     * a name built from an element leaves all three null.
     */
    private String nameStr;
    private byte[] nameBytes;
    private Oid nameType;
    /**
     * Non-null exactly when this is a mechanism name; every element made for this name is also
     * cached in elements.
     */
    private GSSNameSpi mechElement;
    private final Map<Oid, GSSNameSpi> elements = new HashMap<Oid, GSSNameSpi>();

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType) throws GSSException {
        this(manager, nameType, nameStr, null);
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType) throws GSSException {
        this(manager, nameType, null, name);
    }

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType, Oid mech) throws GSSException {
        this(manager, nameStr, nameType);
        // Binds the new name to the mechanism at once, making it a mechanism name.
        setElement(getElement(mech));
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech) throws GSSException {
        this(manager, name, nameType);
        // For an exported token the element already exists from parsing, so a mech other than the
        // token's makes getElement throw BAD_MECH.
        setElement(getElement(mech));
    }

    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element) {
        this.manager = manager;
        setElement(element);
    }

    private GSSNameImpl(GSSManagerImpl manager, Oid nameType, String nameStr, byte[] name) throws GSSException {
        this.manager = manager;
        if (nameStr == null && name == null) {
            throw new GSSException(GSSException.BAD_NAME);
        }
        this.nameStr = nameStr;
        this.nameBytes = name;
        this.nameType = nameType;
        // Exported name tokens are parsed here, so such a name is a mechanism name from
        // construction.
        if (name != null && GSSName.NT_EXPORT_NAME.equals(nameType)) {
            importExportedName(name);
        }
    }

    private void setElement(GSSNameSpi element) {
        mechElement = element;
        // The element is also cached under its own mechanism, so getElement returns it without
        // asking the manager.
        elements.put(element.getMechanism(), element);
    }

    // RFC 2743, 3.2: 04 01, the two-byte length of the DER mechanism OID, the OID, then the
    // mechanism's four-byte length and name
    private void importExportedName(byte[] token) throws GSSException {
        if (token.length < 4 || token[0] != 0x04 || token[1] != 0x01) {
            throw new GSSException(GSSException.BAD_NAME);
        }
        // Big-endian two-byte OID length; for example, 0x00 0x0B gives 11, the DER size of the
        // Kerberos V5 OID 1.2.840.113554.1.2.2.
        int oidLength = ((token[2] & 0xff) << 8) | (token[3] & 0xff);
        if (token.length < 4 + oidLength) {
            throw new GSSException(GSSException.BAD_NAME);
        }
        byte[] der = new byte[oidLength];
        System.arraycopy(token, 4, der, 0, oidLength);
        // Everything after the OID goes to the mechanism as its exported name, its own length
        // prefix included.
        byte[] rest = new byte[token.length - 4 - oidLength];
        System.arraycopy(token, 4 + oidLength, rest, 0, rest.length);
        setElement(manager.createNameElement(rest, GSSName.NT_EXPORT_NAME, new Oid(der)));
    }

    /** The element of this name for the mechanism, made on the first request. */
    GSSNameSpi getElement(Oid mech) throws GSSException {
        GSSNameSpi element = elements.get(mech);
        if (element == null) {
            // A mechanism name holds only its own mechanism's element; any other mechanism is
            // refused rather than converted.
            if (mechElement != null) {
                throw new GSSException(GSSException.BAD_MECH);
            }
            element = nameStr != null ? manager.createNameElement(nameStr, nameType, mech)
                                      : manager.createNameElement(nameBytes, nameType, mech);
            // Later requests for the same mechanism return this cached element.
            elements.put(mech, element);
        }
        return element;
    }

    @Override
    public GSSName canonicalize(Oid mech) throws GSSException {
        // The result is a new mechanism name over the element; this name is left as it was, apart
        // from the cached element.
        return new GSSNameImpl(manager, getElement(mech));
    }

    @Override
    public byte[] export() throws GSSException {
        if (mechElement == null) {
            throw new GSSException(GSSException.NAME_NOT_MN);
        }
        byte[] der = mechElement.getMechanism().getDER();
        byte[] name = mechElement.export();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x04);
        out.write(0x01);
        // Two-byte big-endian OID length; the 11 DER bytes of Kerberos V5 give 0x00 0x0B, so the
        // token starts 04 01 00 0B 06.
        out.write(der.length >>> 8);
        out.write(der.length & 0xff);
        out.write(der, 0, der.length);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    @Override
    public boolean equals(GSSName another) throws GSSException {
        if (!(another instanceof GSSNameImpl) || isAnonymous() || another.isAnonymous()) {
            return false;
        }
        GSSNameImpl that = (GSSNameImpl) another;
        // When either side is a mechanism name, its mechanism is used and the other side gets an
        // element for it. If that side is bound to another mechanism, BAD_MECH is thrown, which
        // equals(Object) turns into false.
        GSSNameSpi element = mechElement != null ? mechElement : that.mechElement;
        if (element == null) {
            // Two unbound names are equal only when both came from equal strings with equal types;
            // names given as bytes never match here.
            return nameStr != null && nameStr.equals(that.nameStr)
                && (nameType == null ? that.nameType == null : nameType.equals(that.nameType));
        }
        Oid mech = element.getMechanism();
        return getElement(mech).equals(that.getElement(mech));
    }

    @Override
    public boolean equals(Object another) {
        try {
            return another instanceof GSSName && equals((GSSName) another);
        } catch (GSSException e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from toString, so names with the same text share a hash.
        return String.valueOf(toString()).hashCode();
    }

    @Override
    public String toString() {
        if (mechElement != null) {
            return mechElement.toString();
        }
        // Raw name bytes are shown through the platform default charset.
        return nameStr != null ? nameStr : new String(nameBytes);
    }

    @Override
    public Oid getStringNameType() throws GSSException {
        return mechElement != null ? mechElement.getStringNameType() : nameType;
    }

    @Override
    public boolean isAnonymous() {
        return mechElement != null ? mechElement.isAnonymousName() : GSSName.NT_ANONYMOUS.equals(nameType);
    }

    @Override
    public boolean isMN() {
        return mechElement != null;
    }

    private static Oid oid(String dotted) {
        try {
            return new Oid(dotted);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Represents a Kerberos principal behind the GSS name SPI. Names arrive three ways: as a string
 * with a name-type OID, as bytes, or as a ready PrincipalName. The string path checks the type
 * against supportedNameTypes, then initPrincipal turns the text into principal form. For
 * host-based service names that means a canonical host and a realm lookup, and for user names the
 * default realm when none is given. Bytes of type NT_EXPORT_NAME go through importExportedName,
 * which reads the length-prefixed layout that export writes; any other bytes are decoded as text.
 * The static block fills the strings table used for debug and error text, builds krb5NameType and
 * lists the supported name types.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5NameElement implements GSSNameSpi {
    /**
     * Every public query (equals, export, toString, getRealm, getStringNameType) checks this for
     * null before use.
     */
    private PrincipalName principalName = null;
    private byte[] header = {4, 1};
    private Debug debug = new Debug();
    /**
     * Only initFromString sets this. Names built from a PrincipalName or from an exported name
     * leave it null, so isAnonymousName reports false for them.
     */
    private Oid nameType = null;
    /**
     * Built from strings[32] in the static block. It stays null if that Oid cannot be constructed.
     */
    private static Oid krb5NameType;
    private static final Oid supportedNameTypes[];

    public Provider getProvider() {
        return Krb5MechFactory.getProvider();
    }

    /**
     * Anonymous names never compare equal, not even to themselves. Otherwise two elements are
     * equal exactly when their PrincipalName values are equal, and a null principal on either side
     * gives false rather than an exception.
     */
    public boolean equals(GSSNameSpi other) throws GSSException {
        if (other == null || !(other instanceof Krb5NameElement))
            return false;

        if (isAnonymousName() || other.isAnonymousName()) {
            return false;
        }

        Krb5NameElement that = (Krb5NameElement) other;

        if (principalName == null || that.principalName == null)
            return false;

        return principalName.equals(that.principalName);
    }

    /**
     * Writes a 4-byte big-endian length followed by the principal string's bytes, the layout
     * importExportedName reads back. A 13-byte principal string gives 00 00 00 0D followed by
     * those 13 bytes. No principal gives an empty array.
     */
    public byte[] export() throws GSSException {
        if (principalName == null)
            return (new byte[0]);

        try {
            byte temp[];
            String s = principalName.toString();

            try {
                // The charset named by strings[19] is tried first. If getBytes throws, the
                // platform default charset is used instead.
                temp = s.getBytes(strings[19]);
            } catch (Exception e) {
                temp = s.getBytes();
            }

            int len = temp.length;
            ByteArrayOutputStream bos= new ByteArrayOutputStream();

            // length prefix, big-endian
            bos.write((len >>> 24) & 0xff);
            bos.write((len >>> 16) & 0xff);
            bos.write((len >>> 8) & 0xff);
            bos.write((len >>> 0) & 0xff);

            bos.write(temp, 0, len);
            return (bos.toByteArray());
        } catch (Exception e) {
            // Any failure while encoding becomes BAD_NAME, with the exception text as its
            // argument.
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                             0,
                                             strings[18],
                                             new String[] { e.toString() });
        }
        return null;
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getMechanismOid();
    }

    @Override
    public String toString() {
        if (principalName != null)
            return principalName.toString();
        else
            return null;
    }

    /**
     * True only when initFromString recorded NT_ANONYMOUS as the type.
     */
    public boolean isAnonymousName() {
        if (nameType != null) {
            if (nameType.equals(GSSName.NT_ANONYMOUS)) {
                return true;
            }
        }

        return false;
    } //public boolean isAnonymousName

    /**
     * initFromString rejects any non-null type that is not in this list.
     */
    static Oid getNameTypes()[] {
        return (supportedNameTypes);
    } //static Oid getNameTypes()

    /**
     * Reverses export. It reads an unsigned 4-byte big-endian length, copies that many bytes,
     * decodes them as text and parses a PrincipalName from the text. Bytes past the declared
     * length are ignored, and nameType is not set.
     */
    private PrincipalName importExportedName(byte[] input)
        throws GSSException {

        int pos = 0;

        // Fewer than four bytes leaves no room for the length prefix.
        if (input.length < pos + 4) {
            I18NException.throwGSSException
                (GSSException.BAD_NAME,
                 0,
                 strings[31],
                 new Integer[] { new Integer(input.length) });
        }

        // the length prefix is written as unsigned bytes
        int len = (((input[pos + 0] & 0xff) << 24) +
                   ((input[pos + 1] & 0xff) << 16) +
                   ((input[pos + 2] & 0xff) << 8) +
                   ((input[pos + 3] & 0xff) << 0));
        pos += 4;

        // Catches a length whose top byte is 0x80 or more: 80 00 00 00 becomes Integer.MIN_VALUE,
        // which is negative. It also catches a length larger than the bytes left after the prefix.
        // Comparing with input.length - pos instead of pos + len cannot overflow.
        if (len < 0 || len > input.length - pos) {
            I18NException.throwGSSException
                (GSSException.BAD_NAME,
                 0,
                 strings[31],
                 new Integer[] { new Integer(input.length) });
        }

        byte[] temp = new byte[len];
        System.arraycopy(input, pos, temp, 0, len);

        String name;
        try {
            name = new String(temp, strings[19]);
        } catch (Exception e) {
            name = new String(temp);
        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[30] + name);

        try {
            // A KrbException keeps its return code as the minor status; any other exception gets
            // 0.
            return (new PrincipalName(name));
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                             e.returnCode(),
                                             strings[6],
                                             new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                             0,
                                             strings[4],
                                             new String[] { e.toString() });
        }
        return (null);
    } //private PrincipalName importExportedName(byte[] input)

    /**
     * A null string is BAD_NAME. A null type defaults to NT_USER_NAME. nameType is recorded before
     * initPrincipal runs, so it is set even if principal parsing then fails.
     */
    private void initFromString(String s, Oid type) throws GSSException {
        if (s == null) {
	    I18NException.throwGSSException(GSSException.BAD_NAME,
                                             0,
                                             strings[17]);
        }

        if (type == null) {
            type = GSSName.NT_USER_NAME;
        } else if (!type.containedIn(getNameTypes())) {
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE,
                                             0,
                                             strings[29],
                                             new String[] { type.toString()});
        }

        nameType = type;
        initPrincipal(s, type);
    } //private void initFromString(String s, Oid type) throws GSSException

    Krb5NameElement(String s, Oid type) throws GSSException {
        initFromString(s, type);
    } //Krb5NameElement(String s, Oid type) throws GSSException

    /**
     * Bytes typed NT_EXPORT_NAME take the exported-name path and leave nameType null. All other
     * bytes are decoded with the charset from strings[19], or the platform default if that charset
     * is unsupported, and then go through the same checks as the string constructor.
     */
    Krb5NameElement(byte[] name, Oid type) throws GSSException {
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                             0,
                                             strings[17]);
        }

        if (type != null && type.equals(GSSName.NT_EXPORT_NAME)) {
            principalName = importExportedName(name);
        } else {
            String s;
            try {
                s = new String(name, strings[19]);
            } catch (UnsupportedEncodingException e) {
                s = new String(name);
            }

            initFromString(s, type);
        }
    } //Krb5NameElement(byte[] name, Oid type) throws GSSException

    /**
     * Wraps an already parsed principal as is, with nameType left null.
     */
    Krb5NameElement(PrincipalName peer) throws GSSException {
        if (peer == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                             0,
                                             strings[17]);
        }

        principalName = peer;
    } //Krb5NameElement(PrincipalName peer) throws GSSException

    /**
     * Host-based service names become service/host@REALM. User names get the default realm
     * appended when they carry none. Every other accepted type, krb5NameType included, is passed
     * on unchanged. The resulting text and the Kerberos type from nameTypeToInt build the
     * PrincipalName.
     */
    private void initPrincipal(String s, Oid type)
        throws GSSException {

        String temp = null;
        if (type.equals(GSSName.NT_HOSTBASED_SERVICE) ||
	    type.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            // canonicalizeHost returns service@host with the host lowercased and, where lookups
            // succeed, resolved.
            String hostBased = canonicalizeHost(s);
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[0] + hostBased);

            int index = hostBased.indexOf('@');
            if (index == -1) {
                // syntax error
                I18NException.throwGSSException(GSSException.BAD_NAME,
                                                 0,
                                                 strings[14],
                                                 new String[] {
                                                     strings[16],
                                                     hostBased});
            }

            // reformat host-based string to principal format
            hostBased = hostBased.replace('@', '/');
            // index is still valid after replace, because swapping one char for another keeps the
            // length. canonicalizeHost has already rejected a second '@', so only one separator is
            // changed.
            String hostname= hostBased.substring(index + 1);

            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[13] + hostname);

            Config config = null;
            try {
                config = Config.getInstance();
            } catch (KrbException e) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                 0,
                                                 strings[12],
                                                 new String[] { e.toString()});

            }

            // The realm is looked up in this order: the privileged ConfigRealmAction, the config
            // entry for the full hostname, the config entry for the domain suffix, the uppercased
            // suffix, and the default realm when the host has no dot.
            String realmString =
                AccessController.doPrivileged(new ConfigRealmAction(this));

            if (realmString == null) {
                realmString = config.getDefault(hostname, strings[11]);
            }

	    // if realmString is still null, try to parse realm suffix from
	    // remaining hostname; search for '.' in the hostname and take
	    // everything from the first '.' on to be the realm suffix

            if (realmString == null) {
		String realmSuffix = null;

		debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[10]);
		// The suffix starts at the first dot and keeps it, so host.example.com gives .example.com.
		int dindex = hostname.indexOf('.');
		if (dindex != -1)
		    realmSuffix = hostname.substring(dindex);
                if (realmSuffix != null) {
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[9] + realmSuffix);
		    realmString = config.getDefault(realmSuffix,
						    strings[11]);
		    if (realmString == null) {
			// compute realm by transforming suffix
			// to upper case
			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[8]);
			// substring(1) drops the leading dot, so .example.com becomes EXAMPLE.COM.
			realmString = realmSuffix.substring(1).
			    toUpperCase();
		    }
		} else {
		    // last resort, fall back to the configured default
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[7]);
		    // Reached only for a host with no dot, such as a single-label name.
		    realmString = config.getDefault(strings[5],
						    strings[3]);
		}
            }

            // With no realm found, the error quotes the name in its service/host form.
            if (realmString == null) {
                I18NException.throwGSSException(GSSException.BAD_NAME,
                                                 0,
                                                 strings[2],
                                                 new String[] { hostBased });
            }
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[1] + realmString);

            temp = hostBased + "@" + realmString;

        } else if (type.equals(GSSName.NT_USER_NAME)) {
            // if the name contains no realm, the default one is appended;
            // a realm present in the name overrides the default realm

            Config config = null;
            try {
                config = Config.getInstance();
            } catch (Exception e) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                 0,
                                                 strings[12],
                                                 new String[] { e.toString()});

            }

            // A realm already present in the name is kept. Only a name without '@' gets the
            // configured default realm.
            int index = s.indexOf('@');
            if (index == -1) {
                temp = s + "@" +
                    config.getDefault(strings[5],
                                      strings[3]);
            } else {
                temp = s;
            }

        } else {
            temp = s;
        }

        // Types without a specific mapping, such as NT_ANONYMOUS, reach the principal as
        // KRB_NT_UNKNOWN.
        int value = nameTypeToInt(type);
        try {
            principalName = new PrincipalName(temp, value);
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                             e.returnCode(),
                                             strings[6],
                                             new String[] { e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
                                             0,
                                             strings[4],
                                             new String[] { e.toString()});
        }

        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[15] + principalName.toString());

    } //private void initPrincipal(String s, Oid type)

    //
    // Return the nameType OID for this name.
    //
    public Oid getStringNameType() {
        // The result comes from the principal's Kerberos name type, not from the nameType field. A
        // missing principal, or a type oidForNameType cannot map, yields null.
        if (principalName == null)
            return null;

        try {
            int type = principalName.getNameType();

            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[21] + type);

            return (oidForNameType(type));
        } catch (Exception e) {
            return (null);
        }
    } // public Oid getStringNameType()

    //
    // Helper method for mapping a Kerberos name type to GSS OID.
    //
    private static Oid oidForNameType(int type) throws GSSException {
        // Kerberos types 0 and 1 map to NT_USER_NAME and type 3 to NT_HOSTBASED_SERVICE. Every
        // other value raises BAD_NAMETYPE.
        Oid oid = null;

        switch (type) {
            // From ASN.1 definition of PrincipalName structure
            case 0:
            case 1: oid = GSSName.NT_USER_NAME; break;
            case 3: oid = GSSName.NT_HOSTBASED_SERVICE; break;
            default:
                I18NException.throwGSSException(GSSException.BAD_NAMETYPE,
                                                 0,
                                                 strings[22],
                                                 new Integer[] { new Integer(type) });
        }

        return (oid);
    } // private static Oid oidForNameType(int type) throws GSSException

    //
    // Inverse mapping
    //
    private static int nameTypeToInt(Oid nameType) throws GSSException {

        // NT_USER_NAME and krb5NameType both become KRB_NT_PRINCIPAL, and either host-based OID
        // becomes KRB_NT_SRV_HST. Everything else returns KRB_NT_UNKNOWN without throwing.
        if (nameType.equals(GSSName.NT_USER_NAME) ||
            nameType.equals(krb5NameType))
            return PrincipalName.KRB_NT_PRINCIPAL;

        if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE) ||
	    nameType.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
            return PrincipalName.KRB_NT_SRV_HST;

        return PrincipalName.KRB_NT_UNKNOWN;
    } // private static int nameTypeToInt(Oid nameType)

    /**
     * Splits service@host and puts the host into canonical lowercase form. A plain service with no
     * '@' uses the local host's name. The host is resolved forward to an address, then looked up
     * again by that address text to get a host name.
     */
    private String canonicalizeHost(String s) throws GSSException {
        try {
            String val = null, name = null, hostname = null;
            String atString = "@";
            int i = s.indexOf('@');

            // The whole input is the service name here, and the host comes from
            // InetAddress.getLocalHost.
            if (i == -1) {
                // get local host's name
                val = InetAddress.getLocalHost().getHostName();

                // the string we got is the principal
                name = s;
            } else {

                // do check on the name just in case the user uses
                // only the '@' and is missing either the principal
                // name or service name
                if (s.startsWith(atString) ||
                    s.endsWith(atString)) {
                    // Rejecting a leading '@' also guarantees i >= 1, so the charAt(i - 1) check
                    // below cannot go out of range.
                    I18NException.throwGSSException
                        (GSSException.BAD_NAME,
                         0,
                         strings[27],
                         new String[] { s, atString });
                }

                // do check if any @'s are escaped with a backslash
                if (s.charAt(i - 1) == '\\') {
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                                                     0,
                                                     strings[24],
                                                     new String[] { s, atString });
                }
                // do check for any other @s after the first @
                if (s.indexOf('@', i + 1) != -1) {
                    // Only one '@' is allowed; a second one anywhere after the first is BAD_NAME.
                    I18NException.throwGSSException
                        (GSSException.BAD_NAME,
                         0,
                         strings[28],
                         new String[] { s, atString });
                }

                val = s.substring(i + 1);
                name = s.substring(0, i);
            }

            try {
                // hostname can be name or IP address
                InetAddress addr = InetAddress.getByName(val);
                // Looking up the numeric address text and then calling getHostName yields the name
                // found by a reverse lookup, which may differ from what the caller typed.
                InetAddress rem = InetAddress.getByName(addr.getHostAddress());
                hostname = rem.getHostName();

                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[25] + hostname);
            } catch (Exception e) {
                // A failed lookup is only logged; the text as given is kept as the host.
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[23]);
            }

            if (hostname != null)
                val = hostname;

            val = val.toLowerCase();

            return (name + atString + val);
        } catch (GSSException e) {
            // The GSSExceptions from the syntax checks pass through unchanged instead of being
            // rewrapped as FAILURE below.
            throw e;
        } catch (Exception e) {
            // Other exceptions, such as the local host's name being unresolvable, become FAILURE
            // with the exception text.
            I18NException.throwGSSException(GSSException.FAILURE,
                                             0,
                                             strings[26],
                                             new String[] { e.toString() });
        }
        return null;
    } //private String canonicalizeHost(String s) throws GSSException

    String getRealm() {
        String realm = null;

        // The principal's own realm wins. The default realm is used only when there is no
        // principal or the principal has no realm.
        if (principalName != null)
            realm = principalName.getRealmString();

        // fall back to the default realm
        if (realm == null)
            realm = getDefaultRealm();

        return (realm);
    }

    PrincipalName getPrincipalName() {
        return (principalName);
    }

    static String principalString(String name) throws GSSException {
        // Gives the principal's text form for a service name, parsed as in parseServicePrincipal.
        return (parseServicePrincipal(name).toString());
    }

    static PrincipalName parseServicePrincipal(String name) throws GSSException {
        // A null name is replaced by strings[20] before parsing.
        if (name == null) {
            name = strings[20];
        }

        // Parsing as NT_HOSTBASED_SERVICE sends the name through host canonicalization and the
        // realm lookup in initPrincipal.
        return (new Krb5NameElement(name,
                                    GSSName.NT_HOSTBASED_SERVICE).getPrincipalName());
    }

    static String getDefaultRealm() {
        Config config = null;
        try {
            // Returns null, rather than throwing, when the Kerberos configuration cannot be
            // loaded.
            config = Config.getInstance();
        } catch (KrbException e) {
            return (null);
        }

        // The result of DefaultRealmAction takes precedence; the config default entry is used only
        // when it returns null.
        String realm = AccessController.doPrivileged(new DefaultRealmAction());
        if (realm == null) {
            realm = config.getDefault(strings[5],
                                      strings[3]);
        }
        return (realm);
    }

    /**
     * The table holds 33 entries, indexes 0 to 32, referenced by position throughout the class.
     * Reordering or removing entries changes which text each call uses, and index 32 also feeds
     * krb5NameType.
     */
    private static String[] strings;
    static {
        strings = new String[] {
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
            xorToString(xorChars("")),
        };

        try {
            // A failure here is only logged. krb5NameType then stays null, and so does the last
            // entry of supportedNameTypes.
            krb5NameType = new Oid(strings[32]);
        } catch (Exception e) {
            Debug debug = new Debug();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, xorToString(xorChars("")) + e);
        }

        // initFromString accepts exactly these types; NT_USER_NAME is also what a null type
        // becomes.
        supportedNameTypes = new Oid[] {
            GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME,
            GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME,
            GSSName.NT_EXPORT_NAME, GSSName.NT_ANONYMOUS,
	    GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, krb5NameType
        };

    }

    // single characters get an extra mask before the main pass
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        // A one-char string gets an extra XOR with 0x4a here. Index 0 then gets 0x42 in xor, so
        // the char ends up XORed with 0x4a ^ 0x42 = 0x08 overall.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ (char)(0x4a));
        }
        return chars;
    }

    static private String xorToString(char[] chars) {
        // xor changes the array in place before it is turned into an interned string.
        xor(chars);
        return (new String(chars).intern());
    }

    static private void xor(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            // The key cycles by i % 5 through 0x42, 0x0F, 0x72, 0x31, 0x4A. For example, i = 7
            // gives 7 % 5 = 2 and uses 0x72. Applying xor twice restores the input.
            switch((i) % 5) {
            case 0:
                chars[i] = (char)(chars[i] ^ (char)(0x42));
                break;
            case 1:
                chars[i] = (char)(chars[i] ^ (char)(0x0F));
                break;
            case 2:
                chars[i] = (char)(chars[i] ^ (char)(0x72));
                break;
            case 3:
                chars[i] = (char)(chars[i] ^ (char)(0x31));
                break;
            default:
                chars[i] = (char)(chars[i] ^ (char)(0x4a));
                break;
            }
        }
    }
}

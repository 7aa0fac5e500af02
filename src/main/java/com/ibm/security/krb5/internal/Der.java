package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DER (X.690) as the Kerberos messages of RFC 4120 use it: static methods that encode a value,
 * and a parsed value with its tag, content and encoding.
 */
public final class Der {
    public static final int INTEGER = 0x02;
    public static final int BIT_STRING = 0x03;
    public static final int OCTET_STRING = 0x04;
    public static final int SEQUENCE = 0x30;
    public static final int GENERALIZED_TIME = 0x18;
    public static final int GENERAL_STRING = 0x1b;

    public final int tag;
    private final byte[] content;
    private final byte[] encoded;

    private Der(int tag, byte[] content, byte[] encoded) {
        this.tag = tag;
        this.content = content;
        this.encoded = encoded;
    }

    // Encoding

    public static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int count = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(content, 0, length);
        return out.toByteArray();
    }

    /** A SEQUENCE (or SEQUENCE OF) of the parts given; null parts are left out. */
    public static byte[] sequence(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return tlv(SEQUENCE, out.toByteArray());
    }

    /** The context-specific [n] wrapping of a value; null stays null (an absent OPTIONAL field). */
    public static byte[] context(int n, byte[] value) {
        return value == null ? null : tlv(0xa0 | n, value);
    }

    /** The [APPLICATION n] wrapping of a value. */
    public static byte[] application(int n, byte[] value) {
        return tlv(0x60 | n, value);
    }

    public static byte[] integer(long value) {
        return tlv(INTEGER, BigInteger.valueOf(value).toByteArray());
    }

    public static byte[] string(String value) {
        return tlv(GENERAL_STRING, value.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] octets(byte[] value) {
        return tlv(OCTET_STRING, value);
    }

    /** PrincipalName ::= SEQUENCE { name-type [0] Int32, name-string [1] SEQUENCE OF KerberosString } */
    public static byte[] principal(PrincipalName name) {
        String[] components = name.getNameStrings();
        byte[][] strings = new byte[components.length][];
        for (int i = 0; i < components.length; i++) {
            strings[i] = string(components[i]);
        }
        return sequence(context(0, integer(name.getNameType())), context(1, sequence(strings)));
    }

    /** EncryptedData ::= SEQUENCE { etype [0] Int32, kvno [1] UInt32 OPTIONAL, cipher [2] OCTET STRING } */
    public static byte[] encryptedData(int eType, byte[] cipher) {
        return sequence(context(0, integer(eType)), context(2, octets(cipher)));
    }

    // Decoding

    /** The first value in the bytes; what follows it (the padding of decrypted data) is left. */
    public static Der parse(byte[] der) throws KrbException {
        return read(der, new int[] {0});
    }

    private static Der read(byte[] buffer, int[] position) throws KrbException {
        int start = position[0];
        if (start + 2 > buffer.length) {
            throw malformed();
        }
        int tag = buffer[start] & 0xff;
        int length = buffer[start + 1] & 0xff;
        int offset = start + 2;
        if (length >= 0x80) {
            int count = length & 0x7f;
            if (count == 0 || count > 4 || offset + count > buffer.length) {
                throw malformed();
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (buffer[offset++] & 0xff);
            }
        }
        if (length < 0 || offset + length > buffer.length) {
            throw malformed();
        }
        position[0] = offset + length;
        return new Der(tag, Arrays.copyOfRange(buffer, offset, offset + length),
                       Arrays.copyOfRange(buffer, start, offset + length));
    }

    private static KrbException malformed() {
        return new KrbException(60, "malformed DER", true);
    }

    /** The values inside a constructed value. */
    public List<Der> items() throws KrbException {
        List<Der> items = new ArrayList<Der>();
        int[] position = {0};
        while (position[0] < content.length) {
            items.add(read(content, position));
        }
        return items;
    }

    /** The value inside the field [n] of this SEQUENCE (or of the SEQUENCE inside this tag), or null. */
    public Der optional(int n) throws KrbException {
        List<Der> items = items();
        if (tag != SEQUENCE && items.size() == 1 && items.get(0).tag == SEQUENCE) {
            items = items.get(0).items();
        }
        for (Der item : items) {
            if (item.tag == (0xa0 | n)) {
                return item.items().get(0);
            }
        }
        return null;
    }

    /** The value inside the field [n], which must be there. */
    public Der field(int n) throws KrbException {
        Der value = optional(n);
        if (value == null) {
            throw malformed();
        }
        return value;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public byte[] asBytes() {
        return content.clone();
    }

    public int asInt() throws KrbException {
        if (tag != INTEGER || content.length == 0) {
            throw malformed();
        }
        return new BigInteger(content).intValue();
    }

    public String asString() {
        return new String(content, StandardCharsets.UTF_8);
    }

    public PrincipalName asPrincipal(String realm) throws KrbException {
        List<Der> strings = field(1).items();
        String[] components = new String[strings.size()];
        for (int i = 0; i < components.length; i++) {
            components[i] = strings.get(i).asString();
        }
        return new PrincipalName(field(0).asInt(), components, realm);
    }
}

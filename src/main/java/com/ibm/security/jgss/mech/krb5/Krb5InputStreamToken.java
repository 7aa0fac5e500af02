/*
 * Wraps an input stream as the source of a Kerberos message token being unwrapped. The constructor
 * insists on a non-null stream. readTokenData reads the token bytes from that stream and hands
 * them to the inherited parsing. Error text for both checks comes from a small static table filled
 * at class load through decodeString.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5InputStreamToken extends MessageToken {
    /**
     * Set only by the constructor, and never null once construction succeeds, so readTokenData can
     * use it without a check.
     */
    private InputStream inputStream;
    private static String[] strings;

    protected Krb5InputStreamToken(int state, byte[] input, InputStream inputStream, MessageProp msgProp,
                                   int seqNumber, boolean isClient, EncryptionKey key) throws GSSException {
        super(state, input, msgProp, seqNumber, isClient, key);
        // A null stream is refused with a GSS FAILURE that uses strings[1] as its message.
        if (inputStream != null) {
            this.inputStream = inputStream;
            return;
        }
        I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);
    }

    @Override
    TokenData readTokenData() throws GSSException {
        // Tokens in any state other than UNWRAP are refused, and the offending state number goes
        // into the message.
        if (this.state != UNWRAP) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[]{new Integer(this.state)});
        }
        // The stream is passed to the inherited readBytes, and the bytes it returns go to
        // parseTokenData.
        return parseTokenData(readBytes(this.inputStream));
    }

    static {
        strings = new String[2];
        strings[0] = decodeString("");
        strings[1] = decodeString("");
    }

    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        // Each char is XORed with a key chosen by its index mod 5: 2, 109, 94, 98, 81. For
        // example, index 6 gives 6 % 5 = 1 and uses 109. XOR with the same key again restores the
        // char.
        for (int instruction = 0; instruction < chars.length; instruction++) {
            int xorValue;
            switch (instruction % 5) {
                case 0:
                    xorValue = 2;
                    break;
                case 1:
                    xorValue = 109;
                    break;
                case 2:
                    xorValue = 94;
                    break;
                case 3:
                    xorValue = 98;
                    break;
                default:
                    xorValue = 81;
                    break;
            }
            chars[instruction] = (char) (chars[instruction] ^ xorValue);
        }
        return new String(chars).intern();
    }
}

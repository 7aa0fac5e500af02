/*
 * Prints diagnostic lines by category. Each instance keeps a bit set of enabled categories, filled
 * from a caller's set or by parsing the option string that the static initializer reads once. The
 * out methods print a labelled text or hex-dumped line to standard output only when that category
 * or the all bit is on. Errors while loading or printing are caught rather than thrown, and they
 * empty the set, which silences all later output. set, unset, on and toString all read or change
 * that same set.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
    /**
     * These constants serve as bit indices in options and as indices into categoryLabels. OPTS_ALL
     * and OPTS_OFF are control values, not printable categories.
     */
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;
    /**
     * This is only an initial size for the BitSet, which grows past it. An index of 12 or more can
     * be set, but printing it overruns categoryLabels.
     */
    private final int optionBits = 12;
    /**
     * On reset the set is replaced rather than cleared, so a set passed into the second
     * constructor stops being shared after any reset.
     */
    private BitSet options = new BitSet(optionBits);

    private PrintStream printStream = System.out;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /**
     * This is read once per class load, and null makes loadOptions enable only the application
     * category.
     */
    private static String envOptions;
    private static String exitMessage;

    /**
     * Each entry is the prefix printed before lines of the category with that index. Entries 1 and
     * 2 are never read, because out returns early for those values.
     */
    private static final String categoryLabels[] = {toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars(""))};

    /**
     * Messages, option tokens and toString fragments are each looked up by fixed position, so
     * reordering entries changes which token maps to which category.
     */
    private static String[] strings =  {toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")),
            toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")),
            toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")),
            toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars("")), toDecodedString(toDecodedChars(""))};

    /**
     * The field initializer has already made an empty set. On an exception, any bits loadOptions
     * set before failing are discarded.
     */
    public Debug() {
        try {
            loadOptions();
        } catch (Exception e) {
            System.out.println(strings[0] + e.toString());

            options = new BitSet(optionBits);
        }
    }

    /**
     * A non-null set is stored by reference, so set and unset here also change the caller's
     * BitSet, and changes by the caller show here.
     */
    public Debug(BitSet initialOpts) {
        try {
            if (initialOpts != null) {
                options = initialOpts;
            } else {
                loadOptions();
            }
        } catch (Exception e) {
            System.out.println(strings[0] + e.toString());

            new BitSet(optionBits);
        }
    }

    public void out(int category, String message) {
            // Control values have no label line, so they print nothing.
            if ((category == OPTS_ALL) || (category == OPTS_OFF))
                return;

            // A negative category makes BitSet.get throw. A category of 12 or more passes on()
            // when the all bit is set, then overruns categoryLabels. Both cases reach the catch,
            // which empties the set and silences every later call.
            try {
                if (!on(category))
                    return;

                System.out.println(categoryLabels[category] + message);
                System.out.flush();
            } catch (Exception e) {
                System.out.println(strings[1] + e.toString());

                options = new BitSet(optionBits);
            }
    }

    public void out(int category, byte[] message) {
        try {
            if (category == OPTS_ALL ||
                category == OPTS_OFF ||
                !on(category)) {
                return;
            }

            String tag = categoryLabels[category];

            // A null array prints the label with a fixed marker instead of a dump.
            if (message != null) {
                String encodedMessage = hexEncoder.encodeBuffer(message);

                System.out.println(tag + encodedMessage);
            } else {
                System.out.println(tag + strings[2]);
            }
            System.out.flush();
        } catch (Throwable thr) {
            // Unlike the text overload, this catches every Throwable and prints no message before
            // emptying the set.
            options = new BitSet(optionBits);
        }
    }

    void outBytes(int category, byte[] message, String hexTag) {
        out(category, message);
    }

    /**
     * This is true when the all bit or any single category bit is set; the OPTS_OFF bit is not
     * consulted.
     */
    public boolean on() {
        return (
                options.get(OPTS_ALL) ||
                options.get(OPTS_CAT_APPLICATION) ||
                options.get(OPTS_CAT_CONTEXT) ||
                options.get(OPTS_CAT_CREDENTIAL) ||
                options.get(OPTS_CAT_MARSHAL) ||
                options.get(OPTS_CAT_MIC) ||
                options.get(OPTS_CAT_PROVIDER) ||
                options.get(OPTS_CAT_WRAP) ||
                options.get(OPTS_CAT_UNMARSHAL) ||
                options.get(OPTS_CAT_QOP));
    }

    public boolean on(int category) {
        // The all bit overrides per-category bits: with only bit 1 set, on(OPTS_CAT_MIC) is true.
        return (options.get(category) || options.get(OPTS_ALL));
    }

    public void set(int category) {
        // set(OPTS_OFF) turns everything off by swapping in an empty set, never by setting bit 2.
        if (category == OPTS_OFF) {
            options = new BitSet(optionBits);
        } else {
            options.set(category);
        }
    }

    public void unset(int category) {
        // unset(OPTS_OFF) leaves the set unchanged, while unset(OPTS_ALL) empties it, dropping
        // individual categories as well as bit 1.
        if (category == OPTS_OFF) {
        } else if (category == OPTS_ALL) {
            options = new BitSet(optionBits);
        } else {
            options.clear(category);
        }
    }

    @Override
    public String toString() {
        String debugId = getClass().getName() + "";

        // The all-bit and nothing-on cases return a localized phrase from the general property
        // resource. Otherwise one fragment per enabled category is appended in the fixed order
        // below: with application and wrap set, the class name is followed by strings[8] and then
        // strings[32].
        if (options.get(OPTS_ALL)) {
            PropertyResource propRes = PropertyResource.getGeneralInstance();

            return debugId +  propRes.getString(strings[30]) + "";
        } else if (!on()) {
            PropertyResource propRes = PropertyResource.getGeneralInstance();

            return debugId + propRes.getString(strings[28]) + "";
        }

        if (options.get(OPTS_CAT_APPLICATION)) {
            debugId = debugId + strings[8];
        }
        if (options.get(OPTS_CAT_CONTEXT)) {
            debugId = debugId + strings[27];
        }
        if (options.get(OPTS_CAT_CREDENTIAL)) {
            debugId = debugId + strings[26];
        }
        if (options.get(OPTS_CAT_MARSHAL)) {
            debugId = debugId + strings[35];
        }
        if (options.get(OPTS_CAT_MIC)) {
            debugId = debugId + strings[34];
        }
        if (options.get(OPTS_CAT_PROVIDER)) {
            debugId = debugId + strings[33];
        }
        if (options.get(OPTS_CAT_WRAP)) {
            debugId = debugId + strings[32];
        }
        if (options.get(OPTS_CAT_UNMARSHAL)) {
            debugId = debugId + strings[31];
        }
        if (options.get(OPTS_CAT_QOP)) {
            debugId = debugId + strings[29];
        }

        return debugId + "";
    }

    private void loadOptions() {
        if (Debug.envOptions == null) {
            options.set(OPTS_CAT_APPLICATION);

            return;
        }

        // Each character of strings[15] acts as a delimiter. Tokens compare case-insensitively,
        // and unrecognized tokens are skipped.
        StringTokenizer st = new StringTokenizer(Debug.envOptions, strings[15]);
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();

            // This token empties the set and stops parsing, so later tokens are ignored and the
            // fallback below is skipped, leaving output off.
            if (nextToken.equalsIgnoreCase(strings[20])) {
                options = new BitSet(optionBits);

                return;
            } else if (nextToken.equalsIgnoreCase(strings[25])) {
                options.set(OPTS_ALL);

                return;
            } else if (nextToken.equalsIgnoreCase(strings[7]) || nextToken.equalsIgnoreCase(strings[8])) {
                options.set(OPTS_CAT_APPLICATION);
            } else if (nextToken.equalsIgnoreCase(strings[12]) || nextToken.equalsIgnoreCase(strings[16])) {
                options.set(OPTS_CAT_CONTEXT);
            } else if (nextToken.equalsIgnoreCase(strings[21])) {
                options.set(OPTS_CAT_WRAP);
            } else if (nextToken.equalsIgnoreCase(strings[3])) {
                options.set(OPTS_CAT_MIC);
            } else if (nextToken.equalsIgnoreCase(strings[9]) || nextToken.equalsIgnoreCase(strings[13])) {
                options.set(OPTS_CAT_MARSHAL);
            } else if (nextToken.equalsIgnoreCase(strings[18]) || nextToken.equalsIgnoreCase(strings[23])) {
                options.set(OPTS_CAT_UNMARSHAL);
            } else if (nextToken.equalsIgnoreCase(strings[5]) || nextToken.equalsIgnoreCase(strings[11]) || nextToken.equalsIgnoreCase(strings[17]) || nextToken.equalsIgnoreCase(strings[22])) {
                options.set(OPTS_CAT_PROVIDER);
            } else if (nextToken.equalsIgnoreCase(strings[4]) || nextToken.equalsIgnoreCase(strings[10]) || nextToken.equalsIgnoreCase(strings[14]) || nextToken.equalsIgnoreCase(strings[19])) {
                options.set(OPTS_CAT_CREDENTIAL);
            } else if (nextToken.equalsIgnoreCase(strings[24])) {
                options.set(OPTS_CAT_QOP);
            } else if (nextToken.equalsIgnoreCase(strings[6])) {
                // This token ends the whole JVM with status 1 while the Debug object is still
                // being constructed.
                System.out.println(Debug.exitMessage);
                System.out.flush();
                System.exit(1);
            }
        }

        // Reached when every token was unrecognized or the string held no tokens; the application
        // category becomes the default.
        if (options.isEmpty()) {
            options.set(OPTS_CAT_APPLICATION);
        }
    }

    // First step of restoring an obfuscated string literal.
    private static char[] toDecodedChars(String s) {
        char[] sc = s.toCharArray();
        char[] chars = sc;

        // Only a one-character input is altered, by one XOR on that character. Empty or longer
        // input comes back unchanged, and the same array is returned either way.
        if (chars.length >= 2 || chars.length == 0) {
            return sc;
        }

        chars[0] ^= '\017';

        return sc;
    }

    // Second step: XOR with a five-character key, then intern.
    private static String toDecodedString(char[] s) {
        char[] sc = s;

        // Each character is XORed with a value chosen by its position mod 5: index 7 uses the case
        // 2 value. The array is changed in place, and intern returns the canonical shared
        // instance.
        for (int i=0, n=sc.length; i<n; i++) {
            switch(i % 5) {
                case 0:
                    sc[i] ^= 'D';

                    break;
                case 1:
                    sc[i] ^= ' ';

                    break;
                case 2:
                    sc[i] ^= '`';

                    break;
                case 3:
                    sc[i] ^= 'U';

                    break;
                default:
                    sc[i] ^= '\017';
            }
        }

        return new String(sc).intern();
    }

    static {
        try {
            // On failure this prints to standard error and leaves the value null, so every
            // instance falls back to the application category.
            envOptions = AccessController.doPrivileged(new DebugOptionsAction());
        } catch (Exception e) {
            System.err.println(toDecodedString(toDecodedChars("")) + e.toString());

            envOptions = null;
        }

        exitMessage = toDecodedString(toDecodedChars(""));
    }
}

/*
 * Checks Debug output by swapping System.out for a buffer around each call. A set category prints
 * its text and a hex dump, while a category that is not set, one that has been unset, or any
 * category after OPTS_OFF prints nothing.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    private static String printed(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            run.run();
        } finally {
            // Restored in finally, so a failing call does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void categorySetPrintsMessagesAndHexDumpsUntilUnsetOrOff() {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_CAT_WRAP);

        String printed = printed(() -> {
            debug.out(Debug.OPTS_CAT_WRAP, "wrapped");
            debug.out(Debug.OPTS_CAT_WRAP, new byte[] {0x41, 0x42, 0x00, (byte) 0xff});
            debug.out(Debug.OPTS_CAT_MIC, "not on");
        });
        assertTrue(printed.contains("wrapped"));
        // The dump shows the offset and the hex bytes, then a text column in which non-printable
        // bytes show as dots.
        assertTrue(printed.contains("0000: 41 42 00 FF"));
        assertTrue(printed.contains("AB.."));
        assertTrue(!printed.contains("not on"));

        debug.unset(Debug.OPTS_CAT_WRAP);
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_WRAP, "after unset")));

        debug.set(Debug.OPTS_CAT_WRAP);
        // OPTS_OFF silences output even while the category is still set.
        debug.set(Debug.OPTS_OFF);
        assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_WRAP, new byte[] {1})));
    }
}

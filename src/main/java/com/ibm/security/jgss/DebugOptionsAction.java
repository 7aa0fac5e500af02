package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the debug option of the library: the system property com.ibm.security.jgss.debug.
 */
class DebugOptionsAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}

package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the realm set for the JVM: the system property java.security.krb5.realm.
 */
class DefaultRealmAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("java.security.krb5.realm");
    }
}

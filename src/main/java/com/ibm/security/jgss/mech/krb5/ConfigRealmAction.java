package com.ibm.security.jgss.mech.krb5;

/**
 * Reads the realm set for the JVM for a host-based name; the same for every name.
 */
class ConfigRealmAction extends DefaultRealmAction {

    ConfigRealmAction(Krb5NameElement name) {
    }
}

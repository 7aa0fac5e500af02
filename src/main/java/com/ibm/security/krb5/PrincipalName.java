/*
 * Parses and holds a Kerberos principal: the string constructors split comp/comp@REALM at the
 * first '@' and at each '/', and reject an empty name or any empty component with code 60, while
 * the array constructor takes its parts as given. matches treats a missing realm on either side as
 * matching any realm, equals requires the realms to agree, and neither compares name types.
 */
package com.ibm.security.krb5;

import java.util.Arrays;

/**
 * A Kerberos principal: its name components, realm and name type (RFC 4120, 6.2), written
 * comp/comp@REALM.
 */
public class PrincipalName {
    public static final int KRB_NT_UNKNOWN = 0;
    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_HST = 3;

    private final String[] nameStrings;
    private final String realm;
    private final int nameType;

    public PrincipalName(String name) throws KrbException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public PrincipalName(String name, int nameType) throws KrbException {
        if (name == null || name.isEmpty()) {
            throw new KrbException(60, String.valueOf(name), true);
        }
        int at = name.indexOf('@');
        String components = at < 0 ? name : name.substring(0, at);
        // A name with no '@', or one ending in '@', gets a null realm; only the first '@' splits,
        // so "a@b@C" has realm "b@C".
        this.realm = at < 0 || at == name.length() - 1 ? null : name.substring(at + 1);
        // The limit -1 keeps trailing empty strings, so "host/" yields ["host", ""] and is
        // rejected below rather than read as "host".
        this.nameStrings = components.split("/", -1);
        this.nameType = nameType;
        for (String component : nameStrings) {
            if (component.isEmpty()) {
                throw new KrbException(60, name, true);
            }
        }
    }

    public PrincipalName(int nameType, String[] nameStrings, String realm) {
        this.nameType = nameType;
        this.nameStrings = nameStrings.clone();
        this.realm = realm;
    }

    public int getNameType() {
        return nameType;
    }

    public String getRealmString() {
        return realm;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    /** The same components, and the same realm where both name one. */
    public boolean matches(PrincipalName other) {
        return other != null && Arrays.equals(nameStrings, other.nameStrings)
            && (realm == null || other.realm == null || realm.equals(other.realm));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PrincipalName && matches((PrincipalName) other)
            && String.valueOf(realm).equals(String.valueOf(((PrincipalName) other).realm));
    }

    @Override
    public int hashCode() {
        // Hashes the written form, such as "host/x@R", so the name type plays no part in it.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        String name = String.join("/", nameStrings);
        return realm == null ? name : name + "@" + realm;
    }
}

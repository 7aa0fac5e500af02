package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads javax.security.auth.useSubjectCredsOnly: whether credentials come from the caller's
 * Subject only.
 */
class SubjectCredsOnlyAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}

package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration: krb5.conf, from the file the system property
 * java.security.krb5.conf names, else /etc/krb5.conf (none there is an empty configuration).
 * Each [section] holds its relations; a realm's block, "REALM = { ... }", counts as a section
 * of its own.
 */
public class Config {
    private final Map<String, Map<String, List<String>>> sections = new HashMap<String, Map<String, List<String>>>();

    private Config(List<String> lines) {
        Deque<String> blocks = new ArrayDeque<String>();
        String section = "";
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                blocks.clear();
            } else if (line.startsWith("}")) {
                blocks.poll();
            } else if (line.indexOf('=') > 0) {
                String key = line.substring(0, line.indexOf('=')).trim();
                String value = line.substring(line.indexOf('=') + 1).trim();
                if (value.equals("{")) {
                    blocks.push(key);
                } else {
                    String owner = blocks.isEmpty() ? section : blocks.peek();
                    sections.computeIfAbsent(owner, s -> new HashMap<String, List<String>>())
                            .computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
                }
            }
        }
    }

    public static Config getInstance() throws KrbException {
        String named = System.getProperty("java.security.krb5.conf");
        File file = new File(named != null ? named : "/etc/krb5.conf");
        if (named == null && !file.exists()) {
            return new Config(new ArrayList<String>());
        }
        try {
            return new Config(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KrbException(60, e.toString(), true);
        }
    }

    private List<String> values(String name, String section) {
        Map<String, List<String>> relations = sections.get(section);
        return relations == null ? null : relations.get(name);
    }

    /** The first value of the relation in the section, or null. */
    public String getDefault(String name, String section) {
        List<String> values = values(name, section);
        return values == null ? null : values.get(0);
    }

    public String getDefaultRealm() {
        return getDefault("default_realm", "libdefaults");
    }

    /** The realm's KDCs, host or host:port, separated by spaces, or null when it names none. */
    public String getKDCList(String realm) {
        List<String> kdcs = values("kdc", realm);
        return kdcs == null ? null : String.join(" ", kdcs);
    }
}

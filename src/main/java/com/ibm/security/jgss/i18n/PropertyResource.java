package com.ibm.security.jgss.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Looks messages up by key in a properties resource beside this class; a key it lacks
 * stands for itself.
 */
public class PropertyResource {
    private static PropertyResource generalInstance;

    private final Properties messages = new Properties();

    private PropertyResource(String resourceName) {
        try (InputStream in = PropertyResource.class.getResourceAsStream(resourceName)) {
            if (in != null) {
                messages.load(in);
            }
        } catch (IOException e) {
            messages.clear();
        }
    }

    public static synchronized PropertyResource getGeneralInstance() {
        if (generalInstance == null) {
            generalInstance = new PropertyResource("general.properties");
        }
        return generalInstance;
    }

    public String getString(String key) {
        return messages.getProperty(key, key);
    }
}

/*
 * Reads settings by key, with a JVM system property of the same key winning over pwfl.properties
 * on the classpath.
 */
package com.valdador.pwfl.administration.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads a setting: a JVM system property of the setting's key wins over pwfl.properties.
 */
public class SystemProperties {

    private static final Properties FILE = new Properties();

    static {
        // Loaded once when the class initializes; a read error fails that initialization.
        try (InputStream in = SystemProperties.class.getResourceAsStream("/pwfl.properties")) {
            FILE.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getString(DefinedSystemParameter param) {
        // Null when neither source has the key.
        return System.getProperty(param.getKey(), FILE.getProperty(param.getKey()));
    }

    public static Long getLong(DefinedSystemParameter param) {
        // Trims before parsing, so " 25 " gives 25.
        return Long.valueOf(getString(param).trim());
    }
}

package com.valdador.pwfl.administration.configuration;

/**
 * Settings of the system, each under its key in pwfl.properties or a JVM system property.
 */
public enum DefinedSystemParameter {
    DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER("DefaultMailMessageHandler.SMTPMailServer"),
    DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO("DefaultMailMessageHandler.SMTPPortNo"),
    JDBC_URL("pwfl.jdbc.url"),
    CERTIFICATES_KEYSTORE("pwfl.certificates.keystore"),
    CERTIFICATES_KEYSTORE_PASSWORD("pwfl.certificates.keystore.password"),
    SHAKEY_SECRET("pwfl.shakey.secret");

    private final String key;

    DefinedSystemParameter(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

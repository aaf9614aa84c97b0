/*
 * Manages two certificate stores. The own JKS file takes its path and password from the settings;
 * it is loaded when the service is built, or starts empty if the file is absent. The JVM's cacerts
 * is loaded once and only read. Changes to the own store run under the instance lock: they check
 * aliases, change the store in memory, then save() rewrites the file and marks that a restart is
 * needed. Checked keystore and I/O errors pass through call(), which rethrows them as
 * ServiceException.
 */
package com.valdador.pwfl.certificates;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.certificates.exceptions.CertificateSourceException;
import com.valdador.pwfl.certificates.exceptions.alias.AliasPresenceException;
import com.valdador.pwfl.certificates.exceptions.alias.InvalidAliasException;
import com.valdador.pwfl.certificates.exceptions.alias.NoSuchAliasException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * The own certificates (a JKS file of the settings, written back on every change) and the
 * JVM's system store (cacerts, read only).
 */
@Service
public class CertificateService {
    /**
     * Finds any character that is not a letter, a decimal digit, '.', '_', '(', ')' or '-'. In "my
     * cert#1" it finds the space and '#'.
     */
    private static final Pattern INVALID_ALIAS_CHARS = Pattern.compile("[^\\p{L}\\p{Nd}._()-]");

    /**
     * Fields initialize in order, so the path and password are read before keyStore uses them; a
     * missing setting fails construction.
     */
    private final File file = new File(SystemProperties.getString(DefinedSystemParameter.CERTIFICATES_KEYSTORE));
    private final char[] password = SystemProperties.getString(DefinedSystemParameter.CERTIFICATES_KEYSTORE_PASSWORD).toCharArray();
    /**
     * KeyStore.getInstance(File, char[]) works out the file's store type itself.
     */
    private final KeyStore keyStore = file.exists() ? load(file, password) : emptyStore();
    /**
     * Never written, so its readers are not synchronized.
     */
    private final KeyStore systemStore = load(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
    /**
     * Set by every successful save and never cleared.
     */
    private boolean restartRequired;

    public synchronized boolean isRestartRequired() {
        return restartRequired;
    }

    public synchronized Map<String, Certificate> getCertificates() {
        return toMap(keyStore);
    }

    public Map<String, Certificate> getSystemCertificates() {
        return toMap(systemStore);
    }

    /**
     * Null when the alias is absent.
     */
    public synchronized Certificate getCertificate(String alias) {
        return call(() -> keyStore.getCertificate(alias));
    }

    public Certificate getSystemCertificate(String alias) {
        return call(() -> systemStore.getCertificate(alias));
    }

    /**
     * Writes PEM: the DER bytes in Base64, 64 characters per line, between BEGIN and END lines, as
     * ASCII. The stream is left open.
     */
    public void exportCertificateToStream(Certificate cert, OutputStream out) throws IOException {
        if (cert == null) {
            throw new NoSuchAliasException("No such certificate");
        }
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(call(cert::getEncoded))
                + "\n-----END CERTIFICATE-----\n";
        out.write(pem.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Builds a fresh JKS from the map and writes it with the given password. The own store is
     * untouched and the stream is not closed.
     */
    public void exportCertificatesToKeyStore(Map<String, Certificate> certs, OutputStream out, char[] password) {
        KeyStore store = emptyStore();
        call(() -> {
            for (Map.Entry<String, Certificate> cert : certs.entrySet()) {
                store.setCertificateEntry(cert.getKey(), cert.getValue());
            }
            store.store(out, password);
            return null;
        });
    }

    /**
     * Checks in order that the alias exists, the new alias is valid and it is free. Renaming to
     * the same alias fails as taken. The lock is reentrant, so the nested getCertificate calls do
     * not block.
     */
    public synchronized void renameCertificate(String alias, String newAlias) {
        Certificate cert = getCertificate(alias);
        if (cert == null) {
            throw new NoSuchAliasException("Certificate with alias " + alias + " does not exist");
        }
        validateAlias(newAlias);
        if (getCertificate(newAlias) != null) {
            throw new AliasPresenceException("Certificate with alias " + newAlias + " already exists");
        }
        // Deleting, then adding, leaves the certificate under the new alias only, before the file
        // is rewritten.
        call(() -> {
            keyStore.deleteEntry(alias);
            keyStore.setCertificateEntry(newAlias, cert);
            return null;
        });
        save();
    }

    public synchronized void removeCertificate(String alias) {
        if (getCertificate(alias) == null) {
            throw new NoSuchAliasException("Certificate with alias " + alias + " does not exist");
        }
        call(() -> {
            keyStore.deleteEntry(alias);
            return null;
        });
        save();
    }

    /** Stores every certificate; without overwrite a taken alias stores none of them. */
    public synchronized void importCertificates(Map<String, Certificate> certs, boolean overwrite) {
        // All aliases are checked before any is stored, so a clash leaves the store unchanged.
        // With overwrite, existing entries are replaced.
        for (String alias : certs.keySet()) {
            if (!overwrite && getCertificate(alias) != null) {
                throw new AliasPresenceException("Certificate with alias " + alias + " already exists");
            }
        }
        call(() -> {
            for (Map.Entry<String, Certificate> cert : certs.entrySet()) {
                keyStore.setCertificateEntry(cert.getKey(), cert.getValue());
            }
            return null;
        });
        save();
    }

    /** Every certificate of a JKS or PKCS12 stream, by alias. */
    public Map<String, Certificate> readCertificatesFromKeyStore(InputStream in, char[] password) throws IOException {
        // Read into memory once so each type can parse from the start; a wrong format or password
        // moves on to the next type.
        byte[] bytes = in.readAllBytes();
        for (String type : new String[] { "JKS", "PKCS12" }) {
            try {
                KeyStore store = KeyStore.getInstance(type);
                store.load(new ByteArrayInputStream(bytes), password);
                return toMap(store);
            } catch (IOException | GeneralSecurityException e) {
                // try the next type
            }
        }
        throw new CertificateSourceException("Cannot read the keystore (not JKS or PKCS12, or a wrong password)");
    }

    /** One X.509 certificate, PEM or DER. */
    public Certificate readCertificateFromStream(InputStream in) {
        try {
            // Reads the first certificate of the stream; a parse error becomes
            // CertificateSourceException.
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (CertificateException e) {
            throw new CertificateSourceException("Cannot read the certificate", e);
        }
    }

    public void validateAlias(String alias) {
        // Rejects null, empty or all-whitespace aliases, and any disallowed character.
        if (alias == null || alias.isBlank() || INVALID_ALIAS_CHARS.matcher(alias).find()) {
            throw new InvalidAliasException("Invalid certificate alias: " + alias);
        }
    }

    public String trimInvalidAliasChars(String alias) {
        // Deletes each disallowed character rather than replacing it: "my cert#1" becomes
        // "mycert1". An alias made only of such characters becomes empty, which validateAlias
        // rejects.
        return INVALID_ALIAS_CHARS.matcher(alias).replaceAll("");
    }

    /**
     * Overwrites the whole file with the store; the flag is set only after the write succeeds.
     */
    private void save() {
        call(() -> {
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, password);
            }
            return null;
        });
        restartRequired = true;
    }

    private static Map<String, Certificate> toMap(KeyStore store) {
        return call(() -> {
            Map<String, Certificate> certs = new HashMap<>();
            // Collections.list copies the aliases before the loop.
            for (String alias : Collections.list(store.aliases())) {
                Certificate cert = store.getCertificate(alias);
                // Skips entries without a certificate, such as secret keys.
                if (cert != null) {
                    certs.put(alias, cert);
                }
            }
            return certs;
        });
    }

    private static KeyStore load(File file, char[] password) {
        return call(() -> KeyStore.getInstance(file, password));
    }

    private static KeyStore emptyStore() {
        return call(() -> {
            KeyStore store = KeyStore.getInstance("JKS");
            // Loading with null sets up an empty store, which KeyStore requires before any entry
            // is set.
            store.load(null, null);
            return store;
        });
    }

    /**
     * Lets the lambdas throw the checked keystore exceptions that call() converts.
     */
    private interface KeyStoreCall<T> {
        T call() throws IOException, GeneralSecurityException;
    }

    private static <T> T call(KeyStoreCall<T> body) {
        try {
            return body.call();
        } catch (IOException | GeneralSecurityException e) {
            // Keeps the original message and cause.
            throw new ServiceException(e.getMessage(), e);
        }
    }
}

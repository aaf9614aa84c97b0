package com.valdador.pwfl.certificates.exceptions;

/** Certificates cannot be read from a file, keystore, server or staged set. */
public class CertificateSourceException extends CertificateBaseException {

    public CertificateSourceException(String message) {
        super(message);
    }

    public CertificateSourceException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getMessageKey() {
        return "Blad_zrodla_certyfikatu";
    }
}

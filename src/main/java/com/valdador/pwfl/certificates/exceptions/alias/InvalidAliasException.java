package com.valdador.pwfl.certificates.exceptions.alias;

import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;

/** The alias is blank or holds a character outside letters, digits and {@code ._-()}. */
public class InvalidAliasException extends CertificateBaseException {

    public InvalidAliasException(String message) {
        super(message);
    }

    @Override
    public String getMessageKey() {
        return "Niepoprawny_alias_certyfikatu";
    }
}

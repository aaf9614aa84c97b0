/*
 * Signals an alias clash as a CertificateBaseException, so callers show the bundle text for its
 * fixed key rather than the detailed message.
 */
package com.valdador.pwfl.certificates.exceptions.alias;

import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;

/** The alias is already taken. */
public class AliasPresenceException extends CertificateBaseException {

    public AliasPresenceException(String message) {
        super(message);
    }

    @Override
    public String getMessageKey() {
        return "Alias_certyfikatu_zajety";
    }
}

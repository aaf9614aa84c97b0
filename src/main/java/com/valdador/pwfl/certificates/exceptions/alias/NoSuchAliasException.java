/*
 * Signals a lookup by an alias that matches no certificate; the message carries details while the
 * fixed key picks the user's text.
 */
package com.valdador.pwfl.certificates.exceptions.alias;

import com.valdador.pwfl.certificates.exceptions.CertificateBaseException;

/** No certificate has the alias. */
public class NoSuchAliasException extends CertificateBaseException {

    public NoSuchAliasException(String message) {
        super(message);
    }

    @Override
    public String getMessageKey() {
        return "Brak_certyfikatu_o_aliasie";
    }
}

package com.valdador.pwfl.certificates.exceptions;

import com.valdador.pwfl.util.exception.ServiceException;

/** A certificate error a user can cause; its message key names the text shown to the user. */
public abstract class CertificateBaseException extends ServiceException {

    protected CertificateBaseException(String message) {
        super(message);
    }

    protected CertificateBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public abstract String getMessageKey();
}

package com.valdador.pwfl.util.exception;

/**
 * A failure of a service that its caller reports to the user.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}

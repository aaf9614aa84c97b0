// Stand-in for the workflow engine's API (no registry serves it): its checked exception.
package org.enhydra.shark.api.client.wfbase;

public class BaseException extends Exception {

    public BaseException(String message) {
        super(message);
    }

    public BaseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

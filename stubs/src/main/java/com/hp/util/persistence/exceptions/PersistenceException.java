/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.persistence.exceptions;

public class PersistenceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}

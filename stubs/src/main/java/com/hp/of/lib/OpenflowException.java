/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib;

public class OpenflowException extends Exception {
    private static final long serialVersionUID = 1L;

    public OpenflowException(String message) {
        super(message);
    }

    public OpenflowException(String message, Throwable cause) {
        super(message, cause);
    }
}

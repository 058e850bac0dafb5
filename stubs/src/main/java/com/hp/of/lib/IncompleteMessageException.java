/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib;

public class IncompleteMessageException extends OpenflowException {
    private static final long serialVersionUID = 1L;

    public IncompleteMessageException(String message) {
        super(message);
    }

    public IncompleteMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}

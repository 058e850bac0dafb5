/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib;

public class MessageParseException extends OpenflowException {
    private static final long serialVersionUID = 1L;

    public MessageParseException(String message) {
        super(message);
    }

    public MessageParseException(String message, Throwable cause) {
        super(message, cause);
    }
}

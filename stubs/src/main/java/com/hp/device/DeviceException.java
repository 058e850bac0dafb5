/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.device;

public class DeviceException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.app;

import lombok.Data;

@Data
public class Health {
    public enum Status {
        OK, CRITICAL
    }

    private final Status status;
    private final String reason;

    public static Health healthy() {
        return new Health(Status.OK, null);
    }

    public static Health critical(String reason) {
        return new Health(Status.CRITICAL, reason);
    }
}

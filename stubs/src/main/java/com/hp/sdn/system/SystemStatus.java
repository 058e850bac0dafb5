/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.system;

public enum SystemStatus {
    ACTIVE, SUSPENDED, UNREACHABLE
}

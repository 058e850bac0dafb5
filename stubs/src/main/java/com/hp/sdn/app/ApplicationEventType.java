/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.app;

public enum ApplicationEventType {
    INSTALLING, UPGRADING, ACTIVATED, UNINSTALLING
}

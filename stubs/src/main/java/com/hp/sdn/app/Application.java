/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.app;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class Application {
    private final String id;

    public String id() {
        return id;
    }

    public enum State {
        INSTALLING, UPGRADING, ACTIVE, UNINSTALLING, INSTALLED
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl.prio;

public interface FlowClassAdministrator {
    enum EnforcementLevel {
        WEAK, STRICT
    }
}

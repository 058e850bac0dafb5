/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl;

import com.hp.of.ctl.prio.FlowClassAdministrator;

/** The controller's settings that the application reads. */
public class ControllerConfig {
    private volatile FlowClassAdministrator.EnforcementLevel enforcementLevel =
            FlowClassAdministrator.EnforcementLevel.STRICT;

    public FlowClassAdministrator.EnforcementLevel enforcementLevel() {
        return enforcementLevel;
    }

    public void setEnforcementLevel(FlowClassAdministrator.EnforcementLevel level) {
        this.enforcementLevel = level;
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Health;

public interface HealthMonitorable {
    String id();

    Health health();
}

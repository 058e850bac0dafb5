/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.adm.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HealthService {
    private final Map<String, HealthMonitorable> monitors = new ConcurrentHashMap<>();

    public void addHealthMonitor(HealthMonitorable monitor) {
        monitors.put(monitor.id(), monitor);
    }

    public void removeHealthMonitor(String id) {
        monitors.remove(id);
    }

    public HealthMonitorable getHealthMonitor(String id) {
        return monitors.get(id);
    }
}

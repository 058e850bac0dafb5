/*
 * Reports the health of the device throttling application to the platform's health service. Spring
 * runs start() after injection and stop() before shutdown, and these hand off to the inherited
 * component lifecycle. health() checks the database by running a real lookup through
 * DeviceLimitService.
 */
package com.hp.magellan.devicethrottling.hm;

import com.hp.magellan.devicethrottling.pktlimit.DeviceLimitService;
import com.hp.magellan.hm.AbstractHealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HealthMonitorableImpl extends AbstractHealthMonitorable {

    private static final Logger log = LoggerFactory.getLogger(HealthMonitorableImpl.class);
    
    @Autowired
    private DeviceLimitService deviceLimitService;
    
    @PostConstruct
    public void start() {
        log.debug(HealthService.class.getSimpleName() + " implementation for Device Throttling.");
        super.startComponent();
    }

    @PreDestroy
    public void stop() {
        super.stopComponent();
    }

    @Override
    public String id() {
        return "com.hp.sdn.app.devicethrottling";
    }

    /**
     * The probe runs only when the inherited checkHealth() returns true. Any exception from the
     * lookup, even when no row matches, turns into a critical status; otherwise the status is
     * healthy.
     */
    public Health health() {
        if (checkHealth()) {
            try {
                deviceLimitService.getByManufacturerAndFamilyAndModel("OTHER", "OTHER", "OTHER");
            }
            catch(Exception e) {
                return Health.critical("Error accessing application database.");
            }
        }
        return Health.healthy();
    }

}

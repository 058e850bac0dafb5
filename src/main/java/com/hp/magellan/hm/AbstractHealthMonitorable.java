/*
 * Base for components that act as health monitors only when the controller is teamed.
 * startComponent registers the subclass with the health service and as an app-event listener, and
 * stopComponent undoes both using id(). handleAppEvent keeps the uninstalling flag for the
 * application identified by NP_APP_ID. checkHealth reports healthy while that application is
 * ACTIVE and not uninstalling.
 */
package com.hp.magellan.hm;

import com.hp.magellan.ha.DistributedService;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractHealthMonitorable implements AppEventListener, HealthMonitorable {

    private static final Logger log = LoggerFactory.getLogger(AbstractHealthMonitorable.class);

    @Autowired
    protected AppService sdnAppService;

    @Autowired
    protected HealthService healthService;

    @Autowired
    protected DistributedService distributedService;

    /**
     * Set true by an UNINSTALLING event for the NP application and back to false by any other
     * event for it. Events for other applications leave it alone.
     */
    private boolean uninstalling = false;


    protected void startComponent() {
        if (distributedService.isTeamed()) {
            log.info("Starting health monitor for {}.", id());
            healthService.addHealthMonitor(this);
            sdnAppService.addAppEventListener(this);
        }
    }

    /**
     * The monitor is removed by id(), so id() must return the same value it had when
     * startComponent ran.
     */
    protected void stopComponent() {
        if (distributedService.isTeamed()) {
            log.info("Stopping health monitor for {}.", id());
            healthService.removeHealthMonitor(id());
            sdnAppService.removeAppEventListener(this);
        }
    }

    protected boolean checkHealth() {
        return !uninstalling && Application.State.ACTIVE.equals(sdnAppService.state(DistributedService.NP_APP_ID));
    }

    @Override
    public void handleAppEvent(ApplicationEventType event, Application app) {
        if (app.id().equals(DistributedService.NP_APP_ID)) {
            uninstalling = ApplicationEventType.UNINSTALLING.equals(event);
        }
    }

}

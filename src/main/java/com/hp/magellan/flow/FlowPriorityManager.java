/*
 * Answers priority and cookie lookups for an application according to the controller's enforcement
 * level, which is read fresh on every call. Under WEAK, the priority comes from the in-memory
 * priority repository and every app gets the same fixed cookie. Under STRICT, both come from the
 * app's flow class. Any other level, or STRICT with no flow class for the app, yields null.
 */
package com.hp.magellan.flow;

import com.hp.magellan.api.FlowClassService;
import com.hp.magellan.api.FlowPriorityRepositoryService;
import com.hp.magellan.api.FlowPriorityService;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.ctl.prio.FlowClassAdministrator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("flowPriorityService")
public class FlowPriorityManager implements FlowPriorityService {

    /**
     * Returned under WEAK enforcement for every appId alike, so weak-mode cookies are the same for
     * all apps.
     */
    private static final Long DEFAULT_COOKIE_IN_WEAK_MODE = -58282706206720L;

    @Autowired
    private ControllerService controllerService;

    @Autowired
    private FlowPriorityRepositoryService flowPriorityRepositoryService;

    @Autowired
    private FlowClassService flowClassService;

    @Override
    public Integer getPriorityByAppId(String appId) {
        FlowClassAdministrator.EnforcementLevel enforcementLevel = controllerService.getControllerConfig().enforcementLevel();
        if (FlowClassAdministrator.EnforcementLevel.WEAK.equals(enforcementLevel)) {
            // Delegates to the repository, which throws EntityNotFoundException for an
            // unregistered appId instead of returning null.
            return flowPriorityRepositoryService.getPriorityByAppId(appId);
        } else if (FlowClassAdministrator.EnforcementLevel.STRICT.equals(enforcementLevel)) {
            FlowClass flowClass = flowClassService.getFlowClassByAppId(appId);
            if (flowClass != null) {
                return flowClass.priority();
            }
        }
        // Reached for an enforcement level other than WEAK or STRICT, or for STRICT when no flow
        // class matches appId.
        return null;
    }

    @Override
    public Long getCookieByAppId(String appId) {
        FlowClassAdministrator.EnforcementLevel enforcementLevel = controllerService.getControllerConfig().enforcementLevel();
        if (FlowClassAdministrator.EnforcementLevel.WEAK.equals(enforcementLevel)) {
            return DEFAULT_COOKIE_IN_WEAK_MODE;
        } else if (FlowClassAdministrator.EnforcementLevel.STRICT.equals(enforcementLevel)) {
            FlowClass flowClass = flowClassService.getFlowClassByAppId(appId);
            if (flowClass != null) {
                return flowClass.baseCookie();
            }
        }
        return null;
    }
}

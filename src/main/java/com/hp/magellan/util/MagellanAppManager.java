/*
 * Tracks the lifecycle of the application and tells its Cassandra stores what to do with their
 * schema. On activation it reads the node's role and registers a listener whose only effect is to
 * raise the uninstalling flag on an UNINSTALLING event and lower it on any other event. Each store
 * calls evaluateStore, which marks the store not yet deployed and, depending on the app's current
 * state, builds or rebuilds its schema. The store later reports itself deployed through
 * setStoreDeployed. The service references are dynamic and are swapped through the bind and unbind
 * methods.
 */
package com.hp.magellan.util;

import com.hp.magellan.api.AppManagerService;
import com.hp.magellan.persistence.cassandra.CassandraBaseDAO;
import com.hp.sdn.adm.app.AppEventListener;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.sdn.system.SystemRole;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the DAOs and tracks the application lifecycle
 */
@Service
@Component(immediate = true, name = "magellanAppManager")
public class MagellanAppManager implements AppManagerService {

    private static final Logger log = LoggerFactory.getLogger(MagellanAppManager.class);

    private static final String APP_ID = "com.hp.sdn.app.networkprotector";

    /**
     * Injected and replaced through the bind and unbind methods below, and volatile so that a
     * rebind is seen by other threads.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile AppService sdnAppService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile SystemInformationService systemInformationService;

    private SystemRole myRole;
    private Map<CassandraBaseDAO<?>, Boolean> storesDeployed = new HashMap<>();
    private MagellanAppEventListener appEventListener = new MagellanAppEventListener();

    /** Written on the app service's event thread and read by the stores' threads. */
    private volatile boolean uninstalling = false;
    /**
     * Set only by evaluateStore and never cleared in this class, so once any store has seen
     * INSTALLING (or UPGRADING) the flag stays true for the life of the instance.
     */
    private boolean installing = false;
    private boolean upgrading = false;

    @Activate
    protected void start() {
        myRole = systemInformationService.getSystem().role();
        sdnAppService.addAppEventListener(appEventListener);
    }

    @Deactivate
    public void stop() {
        sdnAppService.removeAppEventListener(appEventListener);
        // Forgets every store, so isStoreDeployed returns false for all of them afterwards.
        storesDeployed.clear();
    }

    /**
     * Based on the state of the application, initialize or rebuild
     * the storage facility (Cassandra DAO)
     *
     * @param store the Cassandra DAO store
     */
    @Override
    public void evaluateStore(CassandraBaseDAO<?> store) {
        Application.State state = sdnAppService.state(APP_ID);
        log.debug("Store {} is {}", store.getClass(), state);
        // Reset to false on every evaluation, so a store evaluated again must call
        // setStoreDeployed again before isStoreDeployed reports true.
        storesDeployed.put(store, false);
        // Any state other than INSTALLING or UPGRADING leaves the schema untouched.
        switch (state) {
        case INSTALLING:
            installing = true;
            store.buildSchema();
            break;
        case UPGRADING:
            upgrading = true;
            store.rebuildSchema();
            break;
        default:
            break;
        }
    }

    @Override
    public void setStoreDeployed(CassandraBaseDAO<?> store) {
        storesDeployed.put(store, true);
    }

    @Override
    public boolean isStoreDeployed(CassandraBaseDAO<?> store) {
        // The containsKey check makes an unknown store read as false instead of unboxing a missing
        // null value.
        return storesDeployed.containsKey(store) && storesDeployed.get(store);
    }

    public boolean isLeader() {
        // The role is read again on each call instead of using the value cached at start, so a
        // change of role is seen.
        myRole = systemInformationService.getSystem().role();
        return SystemRole.LEADER.equals(myRole);
    }

    public Map<CassandraBaseDAO<?>, Boolean> getStoresDeployed() {
        // Returns the live map, not a copy.
        return storesDeployed;
    }

    @Override
    public boolean isUninstalling() {
        return uninstalling;
    }

    @Override
    public boolean isInstalling() {
        return installing;
    }

    @Override
    public boolean isUpgrading() {
        return upgrading;
    }

    protected void bindSdnAppService(AppService sdnAppService) {
        this.sdnAppService = sdnAppService;
    }

    protected void unbindSdnAppService(AppService service) {
        // Clears the field only if the departing service is the one held, so a replacement bound
        // before the old one is unbound is not lost.
        if (sdnAppService == service) {
            sdnAppService = null;
        }
    }

    protected void bindSystemInformationService(SystemInformationService systemInformationService) {
        this.systemInformationService = systemInformationService;
    }

    protected void unbindSystemInformationService(SystemInformationService service) {
        if (systemInformationService == service) {
            systemInformationService = null;
        }
    }

    private class MagellanAppEventListener implements AppEventListener {
        @Override
        public void handleAppEvent(ApplicationEventType event, Application app) {
            uninstalling = ApplicationEventType.UNINSTALLING.equals(event);
        }
    }
}

/*
 * Reports this controller's identity, role, status, team membership, team IP and per-datapath
 * ownership by delegating to the system information, cluster, device owner and team configuration
 * services. start must run first: it fetches the cluster service that isTeamed depends on and
 * registers this object for system information callbacks, which stop removes again. Role changes
 * arriving through onRoleChange are passed on as a RoleEvent to every listener added through
 * register.
 */
package com.hp.magellan.ha;

import com.hp.api.Id;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.devown.OwnerState;
import com.hp.sdn.adm.system.SystemInformationListener;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.sdn.teaming.TeamConfigurationService;
import com.hp.util.dcord.ClusterService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.event.Event;
import com.hp.util.ip.IpAddress;
import com.hp.util.observer.Listener;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DistributedServiceImpl implements DistributedService, SystemInformationListener {

    private static final Logger log =
            LoggerFactory.getLogger(DistributedServiceImpl.class);
    @Autowired
    private CoordinationService coordinationService;
    @Autowired
    private SystemInformationService systemInformationService;
    @Autowired
    private DeviceOwnerService deviceOwnerService;
    @Autowired
    private TeamConfigurationService teamConfigService;
    /**
     * Null until start assigns it; isTeamed dereferences it without a check.
     */
    private volatile ClusterService clusterService = null;
    /**
     * Copy-on-write, so registering or unregistering while onRoleChange is iterating leaves that
     * delivery to the listeners it started with.
     */
    private Set<Listener<RoleEvent>> roleListenerSet = new CopyOnWriteArraySet<>();

    @PostConstruct
    public void start() {
        log.info("Starting distributed service...");
        // Must precede the log line below, which calls isTeamed.
        this.clusterService = coordinationService.getClusterService();

        // add listener to identify role changes in the system
        systemInformationService.register(this);
        log.info("Activated. system role :: " + getRole() + " Status:: " + getStatus() + " Teamed :: " + isTeamed());
    }

    @PreDestroy
    public void stop() {
        log.info("Stopping distributed service...");
        systemInformationService.unregister(this);
    }

    @Override
    public SystemRole getRole() {
        return systemInformationService.getSystem().role();
    }

    @Override
    public SystemStatus getStatus() {
        return systemInformationService.getSystem().status();
    }

    @Override
    public boolean isTeamed() {
        // Teamed means more than one configured node: with 3 nodes the result is true, with 1 it
        // is false.
        return (clusterService.getConfiguredNodes().size() > 1);
    }

    @Override
    public boolean isMaster(DataPathId dpid) {
        return deviceOwnerService.isOwner(dpid);
    }

    @Override
    public IpAddress getMasterAddress(DataPathId dpid) {
        OwnerState ownerState = deviceOwnerService.ownerStateFor(dpid);
        return ownerState.ownerIp();
    }

    @Override
    public IpAddress getTeamIp() {
        if (teamConfigService.getConfiguration() != null) {
            return teamConfigService.getConfiguration().getTeamIp();
        }
        // Without a team configuration, callers get the undetermined IPv4 address rather than
        // null.
        return IpAddress.UNDETERMINED_IPv4;
    }

    public void onRoleChange(Id<SystemInformation, UUID> id, SystemRole systemRole) {
        // Marks whether the change concerns this controller or a peer by comparing the event's id
        // with this controller's own instance id.
        boolean self = getInstanceId().equals(id);
        for(Listener<RoleEvent> listener : this.roleListenerSet) {
            // Each listener receives its own RoleEvent instance built from the same values.
            listener.handleEvent(new RoleEvent(systemRole, self, id));
        }
    }

    public void onStatusChange(Id<SystemInformation, UUID> id, SystemStatus systemStatus) {

    }

    @Data
    public static class RoleEvent implements Event {
        private SystemRole role = null;
        private Id<SystemInformation, UUID> instanceId = null;
        private boolean isSelf = false;
        private boolean isLeader;

        public RoleEvent(SystemRole role, boolean self, Id<SystemInformation, UUID> instanceId) {
            this.role = role;
            this.instanceId = instanceId;
            this.isSelf = self;
            // Derived once at construction: a later setRole does not update it, and a null role
            // throws NullPointerException here.
            this.isLeader = role.equals(SystemRole.LEADER);
        }
    }

    @SuppressWarnings("unused")
    public static class StatusEvent implements Event {
        private SystemStatus myStatus = null;
        private Id<SystemInformation, UUID> instanceId = null;
        private boolean isSelf = false;

        public StatusEvent(SystemStatus s, boolean self, Id<SystemInformation, UUID> instanceId) {
            this.myStatus = s;
            this.instanceId = instanceId;
            this.isSelf = self;
        }

        public SystemStatus getStatus() {
            return myStatus;
        }

        public boolean getSelf() {
            return isSelf;
        }

        @SuppressWarnings("unused")
        public Id<SystemInformation, UUID> getInstanceId() {
            return instanceId;
        }
    }

    @Override
    public Id<SystemInformation, UUID> getInstanceId() {
        return systemInformationService.getSystem().getId();
    }

    @Override
    public boolean isLeader() {
        // The constant is on the left, so a null role yields false rather than an exception.
        return SystemRole.LEADER.equals(getRole());
    }

    @Override
    public void register(Listener<RoleEvent> listener) {
            // Adding a listener that is already present has no effect, so it is notified once per
            // change.
            roleListenerSet.add(listener);
    }

    @Override
    public void unregister(Listener<RoleEvent> listener) {
        roleListenerSet.remove(listener);
    }
}

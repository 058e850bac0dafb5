package com.hp.magellan.ha;

import com.hp.api.Id;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.system.SystemInformation;
import com.hp.sdn.system.SystemRole;
import com.hp.sdn.system.SystemStatus;
import com.hp.util.ip.IpAddress;
import com.hp.util.observer.Listener;

import java.util.UUID;

/**
 * Controller teaming and HA view: role, status, leadership and per-datapath mastership.
 */
public interface DistributedService {

    /**
     * Gets the ID for this controller
     *
     * @return
     */
    public Id<SystemInformation, UUID> getInstanceId();

    /**
     * Gets current controller's role
     *
     * @return
     */
    public SystemRole getRole();

    /**
     * Gets current controller's status
     *
     * @return
     */
    public SystemStatus getStatus();

    /**
     * Gets current controller is teamed or not
     *
     * @return
     */
    public boolean isTeamed();

    /**
     * Gets current controller is Leader or not
     *
     * @return
     */
    public boolean isLeader();

    /**
     * Gets current controller is Master or not for DP specified
     *
     * @param dpid
     * @return <code>true</code> if this controller is this Master DP, <code>false</code> if not
     */
    public boolean isMaster(DataPathId dpid);

    /**
     * Gets IP of the controller who acts as Master
     *
     * @param dpid
     * @return
     */
    public IpAddress getMasterAddress(DataPathId dpid);

    /**
     * Team IP when teaming is configured; otherwise the implementation returns
     * IpAddress.UNDETERMINED_IPv4.
     */
    public IpAddress getTeamIp();

    public static final String NP_APP_ID = "com.hp.sdn.app.networkprotector";

    /**
     * Listeners receive role changes for every instance, whether this controller or a peer;
     * RoleEvent.isSelf tells them apart.
     */
    public void register(Listener<DistributedServiceImpl.RoleEvent> listener);

    public void unregister(Listener<DistributedServiceImpl.RoleEvent> listener);
}

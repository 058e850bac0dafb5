/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.adm.devown;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.util.ip.IpAddress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Which team member masters each datapath; one not set is mastered by this member. */
public class DeviceOwnerService {
    private final Map<DataPathId, IpAddress> owners = new ConcurrentHashMap<>();
    private final SystemInformationService systemInformationService;

    public DeviceOwnerService(SystemInformationService systemInformationService) {
        this.systemInformationService = systemInformationService;
    }

    public void setOwner(DataPathId dpid, IpAddress owner) {
        owners.put(dpid, owner);
    }

    public OwnerState ownerStateFor(DataPathId dpid) {
        return new OwnerState(owners.getOrDefault(dpid, systemInformationService.getSystem().address()));
    }

    public boolean isOwner(DataPathId dpid) {
        return ownerStateFor(dpid).ownerIp().equals(systemInformationService.getSystem().address());
    }
}

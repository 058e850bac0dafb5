/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.device;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.Device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the devices the host knows, by datapath id. */
public class DeviceService {
    private final Map<DataPathId, Device> devices = new ConcurrentHashMap<>();

    public void putDevice(DataPathId dpid, Device device) {
        devices.put(dpid, device);
    }

    public Device getDevice(DataPathId dpid) {
        return devices.get(dpid);
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.model;

import com.hp.device.DeviceInfo;

public class Device {
    private final DeviceInfo info;

    public Device(DeviceInfo info) {
        this.info = info;
    }

    public DeviceInfo info() {
        return info;
    }
}

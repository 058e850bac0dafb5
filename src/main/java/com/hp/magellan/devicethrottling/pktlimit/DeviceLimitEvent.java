package com.hp.magellan.devicethrottling.pktlimit;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Tells DeviceLimitListeners of a device limit that changed.
 */
@Data
@AllArgsConstructor
public class DeviceLimitEvent {

    /**
     * DeviceLimitServiceImpl.update sets this to the limit as stored.
     */
    private DeviceLimit deviceLimit;
}

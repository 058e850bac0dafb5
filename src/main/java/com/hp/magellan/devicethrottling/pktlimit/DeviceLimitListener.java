/*
 * Callback interface; event receives one DeviceLimitEvent per notification.
 */
package com.hp.magellan.devicethrottling.pktlimit;

public interface DeviceLimitListener {

    void event(DeviceLimitEvent event);
}

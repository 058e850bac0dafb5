package com.hp.magellan.bandwidthmonitor;

/**
 * Iface defining the Bandwidth Monitor Service.
 * 
 * The user of this service is responsible for creating valid bandwidth queries for exact flows in the
 * network topology.
 *
 */
public interface BandwidthMonitorService {
    

    /**
     * Add a bandwidth listener and bandwidth query to monitor.
     * 
     * @param listener The implementer of BandwidthListener to invoke the callback.
     * @param query The query to track.
     */
    public void add(BandwidthListener listener, BandwidthQuery query);
    
    /**
     * Remove this particular listener.
     * 
     * @param listener The listener to remove.
     * @param query The query the listener is tracking.
     */
    public void remove(BandwidthListener listener, BandwidthQuery query);
    
}

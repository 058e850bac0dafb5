package com.hp.magellan.bandwidthmonitor;

/**
 * The Bandwidth Listener interface is used by the Bandwidth Monitor Service 
 * to update each bandwidth query listener.
 */
public interface BandwidthListener {
    
    /**
     * When a query is updated, you'll be notified here so that you may take 
     * action on the new value.
     * 
     * @param query request to monitor.
     * @param value updated value.
     */
    void bandwidthUpdate(BandwidthQuery query, long value);

    /*
     * Any self-named listener, for hashing the listeners' names so they aren't duplicated.
     */
    String name();
}

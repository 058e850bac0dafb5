package com.hp.magellan.bandwidthmonitor;

import java.util.Map;

/**
 * BandwidthControllerListener is a listener that should be implemented to handle notifications from
 * {@link com.hp.magellan.bandwidthmonitor.BandwidthMonitorService}.
 */
public interface BandwidthControllerListener {

    /**
     * Called when bandwidth queries are updated.
     * @param update the updated queries with their new values.
     */
    void queryUpdate(Map<BandwidthQuery, Long> update);
    
}

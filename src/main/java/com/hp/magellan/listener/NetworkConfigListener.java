package com.hp.magellan.listener;

import com.hp.of.lib.dt.DataPathId;

/**
 * Told of datapaths added to or removed from the network configuration.
 */
public interface NetworkConfigListener {

    /**
     * Receives the dpid of a datapath now in the configuration.
     */
    void datapathAdded(DataPathId dpid);

    void datapathRemoved(DataPathId dpid);
}

package com.hp.magellan.api;

import com.hp.magellan.listener.NetworkConfigListener;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;

/**
 * Network configuration service for the flow manager.
 */
public interface NetworkConfigService {

    /**
     * Default protocol version used by the flow manager.
     */
    ProtocolVersion PROTOCOL_VERSION = ProtocolVersion.V_1_3;

    /**
     * Add a datapath id to the flow manager config.
     *
     * @param dpid datapath id to add.
     */
    void addDatapathId(DataPathId dpid);

    /**
     * Remove a datapath id from the flow manager config.
     *
     * @param dpid datapath id to remove.
     */
    void removeDatapathId(DataPathId dpid);

    /**
     * Add a networkConfigListener to be notified of
     * changes to the network configuration.
     *
     * @param listener listener to add.
     */
    void addNetworkConfigListener(NetworkConfigListener listener);

    /**
     * Remove a networkConfigListener.
     *
     * @param listener listener to remove.
     */
    void removeNetworkConfigListener(NetworkConfigListener listener);

}

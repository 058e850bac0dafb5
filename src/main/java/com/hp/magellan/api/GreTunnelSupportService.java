package com.hp.magellan.api;

import com.hp.of.lib.dt.DataPathId;

/**
 * Checks ability of an openflow datapath device to create gre tunnel.
 */
public interface GreTunnelSupportService {

    /**
     * Checks ability of an openflow datapath device to create gre tunnel.
     *
     * @param dpid device datapath id.
     * @return true if device supports gre.
     */
    boolean supportsGreTunnel(DataPathId dpid);
}

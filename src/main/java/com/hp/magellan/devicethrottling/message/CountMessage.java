package com.hp.magellan.devicethrottling.message;

/**
 * Actor messages for the Packet Counter
 */
public enum CountMessage {
    /**
     * TICK and PACKET_IN are the only messages the packet counter actor handles here.
     */
    TICK,
    PACKET_IN
}

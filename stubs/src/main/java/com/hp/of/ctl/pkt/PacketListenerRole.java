/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl.pkt;

public enum PacketListenerRole {
    DIRECTOR, ADVISOR, OBSERVER
}

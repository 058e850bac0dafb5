/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib;

public enum ProtocolVersion {
    V_1_0, V_1_3
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.match;

public enum OxmBasicFieldType implements OxmFieldType {
    IN_PORT, ETH_TYPE, ETH_SRC, ETH_DST, IPV4_SRC, IPV4_DST, IP_PROTO, TCP_SRC, TCP_DST, UDP_SRC, UDP_DST
}

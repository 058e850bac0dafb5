/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.match;

import com.hp.util.ip.IpProtocol;

public class MfbIpProto extends MatchField {
    private static final long serialVersionUID = 1L;

    public MfbIpProto(IpProtocol protocol) {
        super(OxmBasicFieldType.IP_PROTO, protocol);
    }

    public IpProtocol getIpProtocol() {
        return (IpProtocol) getValue();
    }
}

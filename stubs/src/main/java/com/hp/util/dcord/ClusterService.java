/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.dcord;

import com.hp.util.ip.IpAddress;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The configured cluster nodes: this machine alone unless set otherwise. */
public class ClusterService {
    private volatile Set<IpAddress> nodes = Collections.singleton(IpAddress.valueOf("127.0.0.1"));

    public Set<IpAddress> getConfiguredNodes() {
        return nodes;
    }

    public void setConfiguredNodes(IpAddress... addresses) {
        nodes = new LinkedHashSet<>(java.util.Arrays.asList(addresses));
    }
}

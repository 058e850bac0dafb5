/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.dcord;

public class CoordinationService {
    private final ClusterService clusterService = new ClusterService();

    public ClusterService getClusterService() {
        return clusterService;
    }
}

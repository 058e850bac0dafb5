package com.hp.magellan.pipeline;

import com.hp.magellan.api.NetworkConfigService;
import com.hp.magellan.listener.NetworkConfigListener;
import com.hp.of.lib.dt.DataPathId;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Manages the set of listeners for datapaths added or removed from the network
 *
 */
@Component
public class NetworkConfigManager implements NetworkConfigService {
    private static final Logger log = LoggerFactory.getLogger(NetworkConfigManager.class);
    /**
     * Copy-on-write, so adding or removing a listener while notifyListeners iterates leaves that
     * event to the listeners it started with.
     */
    protected Set<NetworkConfigListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void addNetworkConfigListener(NetworkConfigListener listener) {
        // Adding the same listener twice has no effect, so it is notified only once per event.
        listeners.add(listener);
    }

    @Override
    public void removeNetworkConfigListener(NetworkConfigListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addDatapathId(DataPathId dpid) {
        notifyListeners(dpid, true);
    }

    @Override
    public void removeDatapathId(DataPathId dpid) {
        notifyListeners(dpid, false);
    }
    
    /**
     * Listeners are called in the order they were added, and each one gets the event
     * even if an earlier one did not act on it.
     */
    protected void notifyListeners(DataPathId dpid, boolean added) {
        for (NetworkConfigListener listener : listeners) {       
            if (added) {
                listener.datapathAdded(dpid);
            } else {
                listener.datapathRemoved(dpid);
            }
        }
    }
    
}

package com.hp.magellan.flow;

import com.hp.of.ctl.prio.FlowClass;

/**
 * A Listener interface for flow class changes
 */
public interface FlowClassListener {
    /**
     * Called after a flow class is registered with the controller, and for unregister after it is
     * removed.
     */
    public void registerEvent(FlowClass flowClass);
    public void unregisterEvent(FlowClass flowClass);
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl;

import com.hp.of.lib.dt.DataPathId;

public class DataPathEvent {
    public enum Type {
        DATAPATH_CONNECTED, DATAPATH_DISCONNECTED
    }

    private final Type type;
    private final DataPathId dpid;

    public DataPathEvent(Type type, DataPathId dpid) {
        this.type = type;
        this.dpid = dpid;
    }

    public Type type() {
        return type;
    }

    public DataPathId dpid() {
        return dpid;
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

import com.hp.of.lib.dt.DataPathId;

/** The future of a message sent to one datapath. */
public class DataPathMessageFuture extends MessageFuture {
    private final DataPathId dpid;

    public DataPathMessageFuture(DataPathId dpid) {
        this.dpid = dpid;
    }

    public DataPathId dpid() {
        return dpid;
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl.pkt;

import com.hp.of.lib.dt.DataPathId;

/** A packet-in as the controller hands it to its packet listeners. */
public class MessageContext {
    private final SourceEvent srcEvent;

    public MessageContext(DataPathId dpid) {
        this.srcEvent = new SourceEvent(dpid);
    }

    public SourceEvent srcEvent() {
        return srcEvent;
    }

    /** The message event the packet-in came in. */
    public static class SourceEvent {
        private final DataPathId dpid;

        SourceEvent(DataPathId dpid) {
            this.dpid = dpid;
        }

        public DataPathId dpid() {
            return dpid;
        }
    }
}

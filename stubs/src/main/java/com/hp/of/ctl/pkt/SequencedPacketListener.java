/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl.pkt;

import com.hp.of.ctl.ErrorEvent;

public interface SequencedPacketListener {
    void event(MessageContext context);

    void errorEvent(ErrorEvent event);
}

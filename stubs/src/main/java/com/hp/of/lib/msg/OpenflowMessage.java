/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

import java.io.Serializable;

public abstract class OpenflowMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ProtocolVersion version;
    private final MessageType type;

    protected OpenflowMessage(ProtocolVersion version, MessageType type) {
        this.version = version;
        this.type = type;
    }

    public ProtocolVersion getVersion() {
        return version;
    }

    public MessageType getType() {
        return type;
    }
}

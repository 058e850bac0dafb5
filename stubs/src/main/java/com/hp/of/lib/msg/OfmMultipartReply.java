/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

public class OfmMultipartReply extends OpenflowMessage {
    private static final long serialVersionUID = 1L;

    private final Object body;

    public OfmMultipartReply(ProtocolVersion version, Object body) {
        super(version, MessageType.MULTIPART_REPLY);
        this.body = body;
    }

    public Object getBody() {
        return body;
    }
}

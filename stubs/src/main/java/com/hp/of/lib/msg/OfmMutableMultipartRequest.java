/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.mp.MBodyMutableFlowStatsRequest;
import com.hp.of.lib.mp.MultipartType;

/** A multipart request; the stand-in knows flow-stats bodies only. */
public class OfmMutableMultipartRequest extends OpenflowMessage {
    private static final long serialVersionUID = 1L;

    private final Object body;

    OfmMutableMultipartRequest(ProtocolVersion version, MultipartType multipartType) {
        super(version, MessageType.MULTIPART_REQUEST);
        this.body = new MBodyMutableFlowStatsRequest();
    }

    public Object getBody() {
        return body;
    }

    public OpenflowMessage toImmutable() {
        return this;
    }
}

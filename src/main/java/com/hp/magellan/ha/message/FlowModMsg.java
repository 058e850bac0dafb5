/*
 * Carries a flow mod with its datapath id, application id and refresh flag between cluster
 * members. Java serialization writes the regular fields, then the flow mod encoded as a byte
 * array, and reading parses it back. Equality and hash use only the flow mod's cookie, priority
 * and match, so two messages for different datapaths or apps with the same flow are equal.
 */
package com.hp.magellan.ha.message;

import com.hp.of.lib.IncompleteMessageException;
import com.hp.of.lib.IncompleteStructureException;
import com.hp.of.lib.MessageParseException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.OfmFlowMod;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for a flow mod message. Not intended to be used with the lifecycle system of the library,
 * but rather form a consistent message to be passed around inside the HA cluster.
 *
 * The flow mod itself is transient; it is encoded and parsed manually
 * in writeObject and readObject.
 */
public class FlowModMsg implements Serializable{

    private static final Logger log = LoggerFactory.getLogger(FlowModMsg.class);

    private static final long serialVersionUID = 6749813119736102885L;

    @Getter
    @Setter
    private transient OfmFlowMod flowMod;

    @Getter
    private DataPathId dpid;

    @Getter
    private String appId;

    private boolean refreshable = true;

    public FlowModMsg(OfmFlowMod flowMod, String appId, DataPathId dpid){
        this(flowMod, dpid, appId, true);
    }

    public FlowModMsg(OfmFlowMod flowMod, DataPathId dpid, String appId, boolean refreshable) {

        this.flowMod = flowMod;
        this.dpid = dpid;
        this.appId = appId;
        this.refreshable = refreshable;
    }

    public boolean isRefreshable(){
        // True only when the flag is set and the hard timeout is positive; a flow mod with hard
        // timeout 0 is never refreshable.
        return refreshable && flowMod.getHardTimeout() > 0;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Default fields come first and the encoded bytes second; readObject reads in the same
        // order, so both must change together.
        oos.defaultWriteObject();
        try {
            byte[] wrap = MessageFactory.encodeMessage(flowMod);
            oos.writeObject(wrap);
        } catch (IncompleteMessageException | IncompleteStructureException e) {
            log.error("Error encoding flow mod.", e);
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        byte[] wrap = (byte[]) ois.readObject();
        try {
            // The transient flowMod is not restored by defaultReadObject; it is rebuilt here from
            // the bytes.
            flowMod = (OfmFlowMod) MessageFactory.parseMessage(ByteBuffer.wrap(wrap));
        } catch (MessageParseException e) {
            log.error("Error decoding flow mod.", e);
        }
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder("{hashCode: ").append(hashCode()).append(", dpid: ").append(dpid)
                .append("}");
        return sb.toString();
    }

    // identity is based on cookie, priority and match of the flow mod
    @Override
    public int hashCode(){
        int result = 1;
        // The long cookie is cast to int, keeping only its low 32 bits; a null match leaves the
        // hash at the cookie and priority terms.
        result = 31 * result + (int) flowMod.getCookie();
        result = 31 * result + flowMod.getPriority();
        if (flowMod.getMatch() != null) {
            result = 31 * result + flowMod.getMatch().hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj){
        if (obj instanceof FlowModMsg) {
            FlowModMsg msg = (FlowModMsg) obj;
            OfmFlowMod ofm = msg.getFlowMod();
            // Objects.equals lets two null matches compare equal, in line with hashCode skipping a
            // null match.
            return flowMod.getCookie() == ofm.getCookie() && flowMod.getPriority() == ofm.getPriority()
                    && Objects.equals(flowMod.getMatch(), ofm.getMatch());
        }
        return false;
    }
}

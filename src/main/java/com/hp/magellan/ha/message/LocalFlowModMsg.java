/*
 * A flow mod message with its own serialization hooks. Java serialization first runs the parent's
 * hooks for the inherited fields, then these, which append a second encoded copy of the flow mod
 * for this class's part of the stream and parse it back on reading.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LocalFlowModMsg is a FlowModMsg that writes its flow mod
 * using Java serialization.
 *
 */
public class LocalFlowModMsg extends FlowModMsg implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(LocalFlowModMsg.class);

    private static final long serialVersionUID = -2507238702218601594L;


    public LocalFlowModMsg(OfmFlowMod flowMod, DataPathId dpid, String appId, boolean refreshable) {
        super(flowMod, dpid, appId, refreshable);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Declares no instance fields, so this writes nothing; the encoded bytes follow the
        // parent's own copy in the stream.
        oos.defaultWriteObject();
        try {
            byte[] wrap = MessageFactory.encodeMessage(getFlowMod());
            oos.writeObject(wrap);
        } catch (IncompleteMessageException | IncompleteStructureException e) {
            log.error("Error enconding flow mod.", e);
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        byte[] wrap = (byte[]) ois.readObject();
        try {
            // Goes through the setter because flowMod is private in the parent; this overwrites
            // the value the parent's readObject already parsed.
            setFlowMod((OfmFlowMod) MessageFactory.parseMessage(ByteBuffer.wrap(wrap)));
        } catch (MessageParseException e) {
            log.error("Error enconding flow mod.", e);
        }
    }
}

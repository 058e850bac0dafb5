/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

import com.hp.of.lib.IncompleteMessageException;
import com.hp.of.lib.IncompleteStructureException;
import com.hp.of.lib.MessageParseException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.mp.MultipartType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

/** Creates, copies, encodes and parses the stand-in's messages. */
public final class MessageFactory {
    private MessageFactory() {
    }

    public static OfmMutableFlowMod create(ProtocolVersion version, MessageType type, FlowModCommand command) {
        if (type != MessageType.FLOW_MOD) {
            throw new IllegalArgumentException("Not a flow mod type: " + type);
        }
        return new OfmMutableFlowMod(version, command);
    }

    public static OfmMutableMultipartRequest create(ProtocolVersion version, MessageType type,
            MultipartType multipartType) {
        if (type != MessageType.MULTIPART_REQUEST) {
            throw new IllegalArgumentException("Not a multipart request type: " + type);
        }
        return new OfmMutableMultipartRequest(version, multipartType);
    }

    /**
     * Only flow mods can be copied here, and any other message throws IllegalArgumentException,
     * while the real factory copies other message types too.
     */
    public static OpenflowMessage copy(OpenflowMessage msg) {
        return new OfmFlowMod(flowMod(msg));
    }

    public static OpenflowMessage mutableCopy(OpenflowMessage msg) {
        return new OfmMutableFlowMod(flowMod(msg));
    }

    private static OfmFlowMod flowMod(OpenflowMessage msg) {
        if (!(msg instanceof OfmFlowMod)) {
            throw new IllegalArgumentException("The stand-in copies flow mods only: " + msg);
        }
        return (OfmFlowMod) msg;
    }

    /** Encodes a message to bytes that parseMessage reads back. */
    public static byte[] encodeMessage(OpenflowMessage msg)
            throws IncompleteMessageException, IncompleteStructureException {
        if (msg == null) {
            throw new IncompleteMessageException("No message to encode");
        }
        // This uses Java serialization, not the OpenFlow wire format the real library encodes to,
        // so the bytes are readable only by this stub's parseMessage; a mutable flow mod is
        // written as an immutable copy.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(msg instanceof OfmMutableFlowMod ? copy(msg) : msg);
        } catch (IOException e) {
            throw new IncompleteStructureException("Cannot encode " + msg, e);
        }
        return out.toByteArray();
    }

    public static OpenflowMessage parseMessage(ByteBuffer buffer) throws MessageParseException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (OpenflowMessage) ois.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new MessageParseException("Cannot parse message", e);
        }
    }
}

/*
 * Actor that passes each BandwidthUpdate to a BandwidthListener as a query and byte count and
 * ignores every other message. Because the callback runs inside the actor, listener calls happen
 * one at a time in mailbox order.
 */
package com.hp.magellan.bandwidthmonitor.actor;

import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import com.hp.magellan.bandwidthmonitor.BandwidthListener;
import com.hp.magellan.bandwidthmonitor.message.BandwidthUpdate;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "listener" })))
public class BandwidthListenerHandlerActor extends UntypedActor {

    // Lombok's @NonNull makes the generated constructor throw NullPointerException when given a
    // null listener.
    @NonNull
    private final BandwidthListener listener;

    // The anonymous Creator captures the listener and sets a serialVersionUID, as Props.create
    // needs the creator to be serializable.
    public static Props props(final BandwidthListener listener) {
        return Props.create(new Creator<BandwidthListenerHandlerActor>() {
            private static final long serialVersionUID = 1L;

            @Override
            public BandwidthListenerHandlerActor create() throws Exception {
                return new BandwidthListenerHandlerActor(listener);
            }
        });
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof BandwidthUpdate) {
            handleBandwidthUpdateMsg((BandwidthUpdate) message);
        }
    }

    private void handleBandwidthUpdateMsg(BandwidthUpdate message) {
        listener.bandwidthUpdate(message.getQuery(),
                                 message.getByteCount());
    }
}

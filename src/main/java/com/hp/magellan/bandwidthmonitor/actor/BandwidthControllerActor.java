/*
 * Supervises one byte-counter child actor per device and runs a polling loop over them. A
 * DeviceMsg CREATE or STOP adds or kills the child for a dpid. ReadByteCountMsg queries are routed
 * by dpid to that child. On start the actor sends itself a CollectByteCountsMsg. Each such message
 * is fanned out to every child and then re-sent to self after TIME_INTERVAL_SECONDS. Each child
 * answers with a ByteCountListMsg, which is handed to the listener. Both dpid routes use the
 * absolute path /user/bandwidthcontrolleractor, so they only reach a child if this actor runs as a
 * top-level actor with that name.
 */
package com.hp.magellan.bandwidthmonitor.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.Kill;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import com.hp.magellan.bandwidthmonitor.BandwidthControllerListener;
import com.hp.magellan.bandwidthmonitor.message.ByteCountListMsg;
import com.hp.magellan.bandwidthmonitor.message.CollectByteCountsMsg;
import com.hp.magellan.bandwidthmonitor.message.ReadByteCountMsg;
import com.hp.magellan.ha.message.DeviceMsg;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import scala.Option;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

@Slf4j
public class BandwidthControllerActor extends UntypedActor {

    /**
     * Delay in seconds between the end of one poll dispatch and the next, used for the
     * scheduleOnce call in handleCollectByteCountsMsg.
     */
    public static final int TIME_INTERVAL_SECONDS = 5;

    private final BandwidthControllerListener listener;
    private ControllerService controllerService;

    private BandwidthControllerActor(BandwidthControllerListener listener, ControllerService controllerService) {
        this.listener = listener;
        this.controllerService = controllerService;
    }

    public static Props props(final BandwidthControllerListener listener, final ControllerService controllerService) {
        return Props.create(new Creator<BandwidthControllerActor>() {
            private static final long serialVersionUID = 1L;

            @Override
            public BandwidthControllerActor create() throws Exception {
                return new BandwidthControllerActor(listener,
                                                    controllerService);
            }
        });
    }

    /**
     * Sends the first CollectByteCountsMsg to self, which starts the poll loop that
     * handleCollectByteCountsMsg keeps going by rescheduling itself.
     */
    public void aroundPreStart() {
        getSelf().tell(new CollectByteCountsMsg(), getSelf());
    }

    /**
     * Dispatches by message class; a message of any other type is silently dropped rather than
     * passed to unhandled.
     */
    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof ReadByteCountMsg) {
            handleReadByteCountMsg((ReadByteCountMsg) message);
        } else if (message instanceof CollectByteCountsMsg) {
            handleCollectByteCountsMsg((CollectByteCountsMsg) message);
        } else if (message instanceof ByteCountListMsg) {
            handleByteCountListMsg((ByteCountListMsg) message);
        } else if (message instanceof DeviceMsg) {
            handleDeviceMsg((DeviceMsg) message);
        }
    }

    private void handleDeviceMsg(DeviceMsg message) {
        DataPathId dpid = message.getDpid();

        if (DeviceMsg.Request.CREATE.equals(message.getRequest())) {
            log.info("Creating new device bandwidth actor for dpid: {}", dpid);

            // The child name carries the dpid so that STOP and ReadByteCountMsg can find it by
            // path. A second CREATE for the same dpid keeps the child it has.
            Option<ActorRef> existing = getContext().child("bandwidthactor" + dpid);
            ActorRef deviceActor = existing.isDefined() ? existing.get()
                    : getContext().actorOf(DeviceFlowByteCounterActor.props(controllerService),
                                                        "bandwidthactor" + dpid);

            log.info("DeviceBandwidth actor created. Path: {}", deviceActor.path());
        } else if (DeviceMsg.Request.STOP.equals(message.getRequest())) {
            log.info("Stoping device bandwidth actor for dpid: {}", dpid);

            // If no child exists for this dpid, the selection matches nothing and the Kill is not
            // delivered to any actor.
            ActorSelection deviceActor = getContext().actorSelection("/user/bandwidthcontrolleractor/bandwidthactor" + dpid);

            // Kill makes the child fail with ActorKilledException. What happens next is decided by
            // this actor's supervisor strategy, which under Akka's default stops the child.
            deviceActor.tell(Kill.getInstance(), getSelf());
        }
    }

    /**
     * Each child replies on its own, so the listener receives one call per device for every poll
     * round, carrying that device's snapshot map.
     */
    private void handleByteCountListMsg(ByteCountListMsg message) {
        listener.queryUpdate(message.getByteCountMsgs());
    }

    // Polls every device actor, then schedules the next poll.
    private void handleCollectByteCountsMsg(CollectByteCountsMsg msg) {
        Iterable<ActorRef> deviceActors = getContext().getChildren();

        for (ActorRef deviceActor : deviceActors) {
            // Sending with self as sender lets each child reply to getSender() and have its
            // ByteCountListMsg come back here.
            deviceActor.tell(msg, getSelf());
        }

        FiniteDuration duration = Duration.apply(TIME_INTERVAL_SECONDS, TimeUnit.SECONDS);
        // A one-shot timer that reuses the same message. The loop only continues because each
        // handling schedules the next; if this line is skipped once, polling stops for good.
        getContext().system().scheduler().scheduleOnce(duration, getSelf(),
                                                       msg, getContext().dispatcher(), getSelf());
    }

    private void handleReadByteCountMsg(ReadByteCountMsg msg) {
        DataPathId dpid = msg.getQuery().getDpid();

        // If no child was created for the dpid yet, the ADD or REMOVE is not delivered, and the
        // query is never tracked or dropped.
        ActorSelection deviceActor = getContext().actorSelection("/user/bandwidthcontrolleractor/bandwidthactor" + dpid);

        deviceActor.tell(msg, getSelf());
    }
}

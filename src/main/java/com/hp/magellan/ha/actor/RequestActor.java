/*
 * Fans one flow mod request out to device actors and collects their answers. Each target path is
 * sent the flow mod and recorded as outstanding. Each result, or Terminated notice from a watched
 * local actor, removes its path and merges into one combined result. When none remain, the result
 * goes to the original requester and the actor stops. A one-shot timeout stops it without a reply.
 */
package com.hp.magellan.ha.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.Cancellable;
import akka.actor.Terminated;
import akka.actor.UntypedActor;

import com.hp.device.DeviceException;
import com.hp.magellan.ha.message.FlowModMsg;
import com.hp.magellan.ha.message.FlowModRequestMsg;
import com.hp.magellan.ha.message.FlowModResultMsg;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.duration.FiniteDuration;

/**
 * A RequestActor is spawned to deal with a single
 * FlowModRequestMsg. It takes care of sending the flow
 * mod to the appropriate devices, aggregating the responses
 * and responding back to the original sender.
 */
public class RequestActor extends UntypedActor {
    
    private static final Logger log = LoggerFactory.getLogger(RequestActor.class);


    private Cancellable timeoutSchedule;
    private HashSet<String> cache;
    private FlowModResultMsg result;
    private ActorRef originalSender;

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof FlowModRequestMsg) {
            startRequest((FlowModRequestMsg) message);
        } else if (message instanceof FlowModResultMsg) {
            handleFlowModResultMsg((FlowModResultMsg) message);
        } else if (message instanceof Terminated) {
            handleTerminated((Terminated) message);
        } else if (message instanceof TimeoutException){
            handleTimeout();
        }else {
            unhandled(message);
        }
    }

    private void startRequest(FlowModRequestMsg msg) {
        log.debug("{}: Received start message {}, from {}.", getSelf(), msg, getSender().path());
        result = new FlowModResultMsg();
        cache = new HashSet<>();
        // Captured now because getSender() changes with every later message; finishRequest replies
        // to this ref.
        originalSender = getSender();
        
        // With no targets no reply would ever arrive, so the empty result (success true, no
        // failures) is returned at once and no timeout is scheduled.
        if (msg.getLocalDeviceActors().isEmpty() && msg.getRemoteActorPaths().isEmpty()) {
            // nothing to send
            finishRequest();
            return;
        }

        /*
         * send messages
         */
        for(ActorRef da : msg.getLocalDeviceActors()){
            sendMsgAndPopulateCache(msg.getFlowModMsg(), da.path().toString());
            // Only local actors are watched, so a stopped local device actor yields a Terminated
            // notice counted as a failure; remote paths rely on the timeout.
            getContext().watch(da);
        }
        for(String ca : msg.getRemoteActorPaths()){
            sendMsgAndPopulateCache(msg.getFlowModMsg(), ca);
        }
        // Scheduled after all sends, 300000 ms (five minutes); cancelled in finishRequest.
        timeoutSchedule = getContext().system().scheduler().scheduleOnce(
                FiniteDuration.create(300000, TimeUnit.MILLISECONDS),
                getSelf(),
                new TimeoutException(),
                getContext().system().dispatcher(), null);
    }

    private void sendMsgAndPopulateCache(FlowModMsg msg, String path ) {
        cache.add(path);
        ActorSelection as = getContext().actorSelection(path);
        log.debug("Sending flow mod message {} to {}.", msg, path);
        as.tell(msg, getSelf());
    }

    private void handleFlowModResultMsg(FlowModResultMsg msg) {
        handleFlowModResultMsg(msg, getSender().path().toString());
    }

    public void handleTerminated(Terminated msg) {
        String path = msg.getActor().path().toString();
        // A terminated watched actor becomes a failed result carrying a DeviceException built from
        // its path, then counts as that path's reply.
        FlowModResultMsg r = new FlowModResultMsg(new DeviceException(path));
        handleFlowModResultMsg(r, path);
    }

    private void handleFlowModResultMsg(FlowModResultMsg msg, String path) {
        log.debug("{}: Received FlowMod result message {}, from {}.", getSelf(), msg, path);
        // Drops replies from unknown paths and second replies from a path already answered, e.g. a
        // result followed by a Terminated from the same actor.
        if(!cache.contains(path)){
            // message from an unexpected actor, drop.
            return;
        }
        cache.remove(path);

        result.aggregate(msg);

        if(cache.isEmpty()) {
            finishRequest();
        }
    }

    private void finishRequest() {
        log.debug("{}: request finished", getSelf());
        // The reply names the parent as sender, so the requester sees the parent rather than this
        // short-lived actor.
        originalSender.tell(result, getContext().parent());

        if (timeoutSchedule != null) {
            timeoutSchedule.cancel();
        }
        getContext().stop(getSelf());
    }

    private void handleTimeout() {
        log.info("{}: flow mod request timeout", getSelf());
        getContext().stop(getSelf());
    }
}

/*
 * Counts packet-ins per switch by forwarding each one to that switch's counter actor. The
 * controller calls event, which only enqueues the source dpid. A single worker thread, started in
 * start, takes dpids from the queue, looks up the actor registered through addActor and sends it
 * PACKET_IN. Packets from a dpid with no registered actor are dropped, so an actor must be
 * registered before its packets arrive to be counted.
 */
package com.hp.magellan.devicethrottling;

import akka.actor.ActorRef;

import com.hp.magellan.devicethrottling.message.CountMessage;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.ErrorEvent;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.lib.dt.DataPathId;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PacketListenerImpl implements SequencedPacketListener {
    private static final Logger log = LoggerFactory.getLogger(PacketListenerImpl.class);

    @Autowired
    private ControllerService cs;

    /**
     * Keyed by device id and filled only by the three-argument addActor; it is a plain HashMap,
     * unlike actorsByDpid.
     */
    private Map<String, ActorRef> deviceCouterActorMap = new HashMap<>();

    /**
     * Unbounded, so add in event never blocks the controller's delivery thread; the worker drains
     * it in arrival order.
     */
    private BlockingQueue<DataPathId> receivedPackets = new LinkedBlockingQueue<>();
    /**
     * Written by the throttler actor and read by the worker thread.
     */
    private Map<DataPathId, ActorRef> actorsByDpid = new ConcurrentHashMap<>();

    private ExecutorService execService = Executors.newSingleThreadExecutor();
    private boolean active = true;

    @PostConstruct
    public void start() {
        log.info("Starting PacketListenerImpl");
        // The queue already exists here, so packets that arrive before the worker starts are
        // buffered rather than lost.
        cs.addPacketListener(this, PacketListenerRole.OBSERVER, 99998);
        execService.execute(new PacketProcessingTask());
    }
    
    @PreDestroy
    public void stop() {
    		log.info("Stop PacketListenerImpl");
    		cs.removePacketListener(this);
    		// Clearing active ends the worker loop once its current take returns; shutdownNow then
    		// interrupts a take that is still blocked on an empty queue.
    		active = false;
    		try {
    			execService.awaitTermination(5, TimeUnit.SECONDS);
    		} catch (InterruptedException e) {
    			log.error("Error awaiting packetlistener termination.", e);
    		}
    		execService.shutdownNow();
    }

    @Override
    public void event(MessageContext messageContext) {
        DataPathId dpid = messageContext.srcEvent().dpid();
        receivedPackets.add(dpid);
    }

    private class PacketProcessingTask implements Runnable {
        @Override
        public void run() {
            while (active) {
                try {
                    DataPathId dpid = receivedPackets.take();
                    ActorRef actor = actorsByDpid.get(dpid);
                    if (actor != null) {
                        actor.tell(CountMessage.PACKET_IN, ActorRef.noSender());
                    }
                } catch (InterruptedException e) {
                    log.error("Error getting dpid from received packet.");
                }
            }
        }
    }

    @Override
    public void errorEvent(ErrorEvent errorEvent) {
        log.error(errorEvent.text());
    }

    public void addActor(String deviceId, DataPathId dpid, ActorRef actor) {
    		deviceCouterActorMap.put(deviceId, actor);
    		// Registers the actor under both keys; removeActor later clears only the dpid entry.
    		addActor(dpid, actor);
    }
    
    public ActorRef getActorByDeviceId(String deviceId) {
    		return deviceCouterActorMap.get(deviceId);
    }

    public ActorRef removeActor(DataPathId dpid) {
        return actorsByDpid.remove(dpid);
    }
    
    public void addActor(DataPathId dpid, ActorRef actor) {
    		actorsByDpid.put(dpid, actor);
    }
}

/*
 * Lets callers attach named listeners to bandwidth queries and relays byte counts to them through
 * actors. start creates one controller actor and subscribes to datapath changes, which become
 * CREATE or STOP device messages to it. Each add spawns, once per query and listener name, a
 * handler actor named from the SHA-1 of the query's text plus the listener name, and sends ADD to
 * the controller. Counts come back through queryUpdate and fan out to every handler of that query;
 * remove kills one handler and sends REMOVE once the query has none left.
 */
package com.hp.magellan.bandwidthmonitor;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.Kill;
import akka.actor.Props;

import com.hp.magellan.api.NetworkConfigService;
import com.hp.magellan.bandwidthmonitor.actor.BandwidthControllerActor;
import com.hp.magellan.bandwidthmonitor.actor.BandwidthListenerHandlerActor;
import com.hp.magellan.bandwidthmonitor.message.BandwidthUpdate;
import com.hp.magellan.bandwidthmonitor.message.ReadByteCountMsg;
import com.hp.magellan.ha.MagellanSystem;
import com.hp.magellan.ha.message.DeviceMsg;
import com.hp.magellan.listener.NetworkConfigListener;
import com.hp.magellan.util.SerializebleSha1;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The service class for the Bandwidth Monitor functionality.
 *
 */
@Component(value="bandwidthMonitorService")
public class BandwidthServiceManager implements BandwidthMonitorService, BandwidthControllerListener, NetworkConfigListener {
    private static final Logger log = LoggerFactory.getLogger(BandwidthServiceManager.class);

    @Autowired
    private MagellanSystem mySystem;
    @Autowired
    private ControllerService controllerService;
    @Autowired
    private NetworkConfigService networkConfigService;

    /**
     * Per query, the handler actor names (query hash followed by listener name) that add created;
     * remove uses the list to decide when the query itself can be dropped.
     */
    private Map<BandwidthQuery, List<String>> tunnelListeners = new HashMap<>();
    /**
     * Null until start runs, so the datapath callbacks, add and remove all need start to have run
     * first.
     */
    private ActorRef bandwidthControllerActor = null;

    @PostConstruct
    public void start() {
        // The controller actor is given this object as its BandwidthControllerListener, which is
        // how queryUpdate gets called back.
        Props bandwidthController = BandwidthControllerActor.props(this, controllerService);
        bandwidthControllerActor = mySystem.actorOf(bandwidthController, "bandwidthcontrolleractor");
        // Registered only after the controller actor exists, because each datapath callback tells
        // that actor at once.
        networkConfigService.addNetworkConfigListener(this);
    }

    @Override
    public void datapathAdded(DataPathId dpid) {
        createDeviceBandwidthActor(dpid);
    }

    @Override
    public void datapathRemoved(DataPathId dpid) {
        stopDeviceBandwidthActor(dpid);
    }

    private void createDeviceBandwidthActor(DataPathId dpid) {
        log.info("Creating DeviceBandwidth actor for dpid {}.", dpid);
        DeviceMsg msg = new DeviceMsg(dpid, DeviceMsg.Request.CREATE);
        bandwidthControllerActor.tell(msg, ActorRef.noSender());
    }

    private void stopDeviceBandwidthActor(DataPathId dpid) {
        log.info("Stopping DeviceBandwidth actor for dpid {}.", dpid);
        DeviceMsg msg = new DeviceMsg(dpid, DeviceMsg.Request.STOP);
        bandwidthControllerActor.tell(msg, ActorRef.noSender());
    }
    
    @Override
    public void add(BandwidthListener listener, BandwidthQuery query) {
        if (!tunnelListeners.containsKey(query)) 
            tunnelListeners.put(query, new ArrayList<>());

        Props listenerHandlerProp = BandwidthListenerHandlerActor.props(listener);
        // The hash is of toString, which like map equality leaves match out, so equal keys give
        // the same actor names.
        String firstName = SerializebleSha1.sha1(query.toString());
        String lastName = listener.name();
        String fullName = firstName + lastName;
        log.info("Adding Bandwidth Listener Actor: {}", fullName);
        // Keeps one handler per query and listener name, so repeating add with an equal query and
        // the same listener spawns nothing new.
        if (!tunnelListeners.get(query).contains(fullName)) {
            mySystem.actorOf(listenerHandlerProp, "bandwidthlistenerhandler"+firstName+lastName);
            tunnelListeners.get(query).add(firstName+lastName);
        }

        // ADD is sent on every call, including when the handler already existed.
        ReadByteCountMsg msg = new ReadByteCountMsg(query, ReadByteCountMsg.Type.ADD);
        bandwidthControllerActor.tell(msg, ActorRef.noSender());
    }

    @Override
    public void remove(BandwidthListener listener, BandwidthQuery query) {
        String firstName = SerializebleSha1.sha1(query.toString());
        String lastName = listener.name();
        String fullName = firstName + lastName;
        // A query never added, or already removed, has no listener left.
        List<String> actorList = tunnelListeners.getOrDefault(query, new ArrayList<>());
        if (actorList.remove(fullName)) {
            // Looks the handler up by the same name add gave it.
            ActorSelection actor = mySystem.actorSelection("/user/bandwidthlistenerhandler" + fullName);     
            actor.tell(Kill.getInstance(), ActorRef.noSender());
        }
        // Drop the query key once no listener remains, so a later add starts a fresh list; only
        // then is REMOVE sent, so the query's other listeners keep getting updates.
        if (actorList.isEmpty()) {
            tunnelListeners.remove(query);
            ReadByteCountMsg msg = new ReadByteCountMsg(query, ReadByteCountMsg.Type.REMOVE);
            bandwidthControllerActor.tell(msg, ActorRef.noSender());
        }
    }

    @Override
    public void queryUpdate(Map<BandwidthQuery, Long> byteCountMsgs) {
        for (Map.Entry<BandwidthQuery, Long> entry : byteCountMsgs.entrySet()) {
            BandwidthUpdate msg = new BandwidthUpdate(entry.getKey(), entry.getValue());
            String firstName = SerializebleSha1.sha1(entry.getKey().toString());
            // The trailing wildcard matches every handler created for this query, one per listener
            // name, so each listener of the query receives the same value; a query with no
            // handlers left matches nothing.
            ActorSelection selection = mySystem.actorSelection("/user/bandwidthlistenerhandler" + firstName + "*");
            selection.tell(msg, ActorRef.noSender());
        }
    }
}

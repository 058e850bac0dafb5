/*
 * Routes flow mods to per-switch child actors and creates or stops those children. An app's
 * FlowModMsg is rewrapped as a LocalFlowModMsg. Its targets are then collected: local device-actor
 * children, and, when the controller is teamed, the controller-actor paths of peers. A new
 * RequestActor is created for each request and the FlowModRequestMsg is forwarded to it, keeping
 * the original sender. A LocalFlowModMsg arriving from a peer or from this node only ever reaches
 * local children. DeviceMsg CREATE and STOP register or unregister the dpid with the network
 * config service and create the child named "deviceactor"+dpid or send it a KillMsg.
 */
package com.hp.magellan.ha.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.japi.Creator;

import com.hp.magellan.api.FlowNotifierService;
import com.hp.magellan.api.NetworkConfigService;
import com.hp.magellan.ha.DistributedService;
import com.hp.magellan.ha.MagellanSystem;
import com.hp.magellan.ha.message.CollectMetersMsg;
import com.hp.magellan.ha.message.DeviceMsg;
import com.hp.magellan.ha.message.FlowModMsg;
import com.hp.magellan.ha.message.FlowModRequestMsg;
import com.hp.magellan.ha.message.KillMsg;
import com.hp.magellan.ha.message.LocalFlowModMsg;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.system.SystemInformation;
import com.hp.util.ip.IpAddress;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

public class ControllerActor extends UntypedActor {

    private static final Logger log = LoggerFactory.getLogger(ControllerActor.class);

    private ControllerService controllerService = null;

    private DistributedService distributedService = null;

    private NetworkConfigService networkConfigService = null;

    private SystemInformationService systemInformationService = null;

    private FlowNotifierService flowNotifierService;

    /**
     * Written with the controller's DataPathInfo on each CREATE; STOP leaves the entry in place.
     */
    private Map<DataPathId, DataPathInfo> dpidInfoMap = new HashMap<>();

    /**
     * The Creator captures the five services, so Akka can build a fresh instance whenever it needs
     * one, including on restart.
     */
    public static Props props(final ControllerService controllerService, final DistributedService distributedService,
            final NetworkConfigService networkConfigStrategyService,
            final SystemInformationService systemInformationService, final FlowNotifierService flowNotifierService) {

        return Props.create(new Creator<ControllerActor>() {

            private static final long serialVersionUID = 1L;

            @Override
            public ControllerActor create() throws Exception {
                return new ControllerActor(controllerService, distributedService, networkConfigStrategyService,
                        systemInformationService, flowNotifierService);
            }
        });
    }

    public ControllerActor(ControllerService controllerService, DistributedService distributedService,
            NetworkConfigService networkConfigStrategyService,
            SystemInformationService systemInformationService, FlowNotifierService flowNotifierService) {
        this.controllerService = controllerService;
        this.distributedService = distributedService;
        this.networkConfigService = networkConfigStrategyService;
        this.systemInformationService = systemInformationService;
        this.flowNotifierService = flowNotifierService;
    }

    /**
     * Sends a meter collection message to itself so it is the first msg read
     */
    @Override
    public void aroundPreStart() {
        getSelf().tell(new CollectMetersMsg(), getSelf());
    }

    @Override
    public void onReceive(Object message) throws Exception {
        // LocalFlowModMsg must be tested before FlowModMsg. createLocalFlowModMsg returns it as a
        // FlowModMsg, so a local message would otherwise take the app route and be sent on to
        // peers again.
        if (message instanceof LocalFlowModMsg) {
            handleLocalFlowModMsg((LocalFlowModMsg) message);
        } else if (message instanceof FlowModMsg) {
            handleFlowModMsg((FlowModMsg) message);
        } else if (message instanceof DeviceMsg) {
            handleDeviceMsg((DeviceMsg) message);
        } else {
            unhandled(message);
        }
    }

    /**
     * Receive regular flow mod from app, and forward it to associated device actors (local and remote).
     * The message will be sent to specific device actor if dpid is specified, or all device actors if dpid is null.
     */
    private void handleFlowModMsg(FlowModMsg flowModMsg) {
        log.debug("Received FlowMod message {} from {}.", flowModMsg, getSender().path());

        // getActors fills the request's own target lists in place, so the request must exist
        // before routing.
        FlowModRequestMsg req = new FlowModRequestMsg();

        // set local flow mod msg to device actor
        req.setFlowModMsg(createLocalFlowModMsg(flowModMsg));

        // get local and remote target actors
        getActors(req.getFlowModMsg(), req.getLocalDeviceActors(), req.getRemoteActorPaths());

        // forward this request to requester actor
        ActorRef ra = getContext().actorOf(Props.create(RequestActor.class));
        // forward keeps the app as the sender, so the RequestActor's replies go back to the app
        // rather than to this actor.
        ra.forward(req, getContext());
    }

    /**
     * Receive from peer controllers (localhost included) and forward it to the local device actors.
     */
    private void handleLocalFlowModMsg(LocalFlowModMsg flowModMsg) {
        log.debug("Received local FlowMod message {} from {}.", flowModMsg, getSender().path());

        // forward to local device actors
        FlowModRequestMsg req = new FlowModRequestMsg();

        // set flow mod msg to device actor
        req.setFlowModMsg(flowModMsg);

        // get local target actors
        getLocalActors(req.getFlowModMsg(), req.getLocalDeviceActors());

        // forward this request to requester actor
        ActorRef ra = getContext().actorOf(Props.create(RequestActor.class));
        ra.forward(req, getContext());
    }

    /*
     * Receive a device message from openflow service and then create or stop the device actor.
     */
    private void handleDeviceMsg(DeviceMsg deviceMsg) {
        log.info("Received device message: {}", deviceMsg);
        DataPathId dpid = deviceMsg.getDpid();

        DeviceMsg.Request request = deviceMsg.getRequest();
        if (DeviceMsg.Request.CREATE.equals(request)) {
            log.info("Creating new device actor for dpid: {}", dpid);
            dpidInfoMap.put(dpid, controllerService.getDataPathInfo(dpid));

            // create a new device actor, unless the dpid still has one
            Option<ActorRef> existing = getContext().child("deviceactor" + dpid);
            // Reusing an existing child matters because actorOf with a name that is already taken
            // throws. The named dispatcher must exist in the Akka configuration.
            ActorRef deviceActor = existing.isDefined() ? existing.get()
                    : getContext().actorOf(DeviceActor.props(dpid, controllerService, flowNotifierService)
                    .withDispatcher("akka.prio-dcs-dispatcher"), "deviceactor" + dpid);
            log.info("Device actor created. Path: {}", deviceActor.path());
            // A failing listener is only logged; the device actor already created stays in place.
            try {
                networkConfigService.addDatapathId(dpid);
            } catch (Throwable e) {
                log.error("Error notifying datapath listeners about the device actor availability.", e);
            }
        } else if (DeviceMsg.Request.STOP.equals(request)) {
            // find the device actor and send KILL message
            log.info("Stoping device actor for dpid: {}", dpid);
            // If this throws, the exception leaves onReceive and the KillMsg below is not sent.
            networkConfigService.removeDatapathId(dpid);
            // The absolute path resolves only while this actor runs as the top-level
            // "controlleractor"; otherwise the KillMsg goes to dead letters.
            ActorSelection deviceActor = getContext().actorSelection("/user/controlleractor/deviceactor" + dpid);
            deviceActor.tell(KillMsg.getInstance(), getSelf());
            log.info("Kill message sent to device actor for dpid: {}", dpid);
        }
    }

    /**
     * The copy keeps the flow mod, dpid, app id and refresh flag. Its LocalFlowModMsg type is what
     * makes peers deliver it locally only.
     */
    private FlowModMsg createLocalFlowModMsg(FlowModMsg flowModMsg) {
        return new LocalFlowModMsg(flowModMsg.getFlowMod(), flowModMsg.getDpid(), flowModMsg.getAppId(),
                flowModMsg.isRefreshable());
    }

    private void getLocalActors(FlowModMsg msg, List<ActorRef> das) {
        if (isBroadcast(msg)) {
            getLocalDAs(das);
        } else {
            getLocalDA(msg, das);
        }
    }

    private void getActors(FlowModMsg msg, List<ActorRef> das, List<String> cas) {
        if (isBroadcast(msg)) {
            getLocalDAs(das);
            getRemoteCAs(cas);
        } else if (isRemote(msg)) {
            getRemoteCA(msg, cas);
        } else {
            getLocalDA(msg, das);
        }
    }

    private void getLocalDAs(List<ActorRef> das) {
        for (ActorRef da : getContext().getChildren()) {
            // Children are device actors and unnamed RequestActors; Akka gives unnamed children
            // generated names starting with "$", so the name test keeps only device actors.
            if (da.path().name().contains("deviceactor")) {
                das.add(da);
            }
        }
    }

    private void getLocalDA(FlowModMsg msg, List<ActorRef> das) {
        Option<ActorRef> da = getContext().child("deviceactor" + msg.getDpid());
        if (da.isDefined()) {
            das.add(da.get());
        }
    }

    /**
     * Not teamed means there are no peers, so a broadcast stays local.
     */
    private void getRemoteCAs(List<String> cas) {
        if (!distributedService.isTeamed()) {
            return;
        }
        IpAddress localAddress = systemInformationService.getSystem().address();
        Collection<SystemInformation> systems = systemInformationService.getActiveSystems();
        for (SystemInformation sysInfo : systems) {
            IpAddress targetAddress = sysInfo.address();
            // The local system is skipped by address, because its own device actors were already
            // added by getLocalDAs.
            if (!targetAddress.equals(localAddress)) {
                cas.add(MagellanSystem.getControllerActorPath(targetAddress.toString()));
            }
        }
    }

    private void getRemoteCA(FlowModMsg msg, List<String> cas) {
        if (!distributedService.isTeamed()) {
            return;
        }
        DataPathId dpid = msg.getDpid();
        // The message goes to the controller actor of the dpid's master, which then delivers it as
        // a local flow mod.
        IpAddress targetAddress = distributedService.getMasterAddress(dpid);
        cas.add(MagellanSystem.getControllerActorPath(targetAddress.toString()));
    }

    private boolean isRemote(FlowModMsg msg) {
        // When not teamed, every dpid counts as local, even one that has no device actor.
        return distributedService.isTeamed() && !distributedService.isMaster(msg.getDpid());
    }

    private boolean isBroadcast(FlowModMsg msg) {
        // A null dpid means the flow mod goes to every switch.
        return msg.getDpid() == null;
    }

}

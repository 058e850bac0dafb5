/*
 * When the bean is built, start launches an Akka actor system remoted on this member's address and
 * SystemConfig.port(). It creates the controller actor under a fixed name so that
 * getControllerActorPath can address it on any member. Datapaths already connected are sent as
 * CREATE device messages before observers receive the system. On shutdown the datapath listener is
 * removed before the system terminates, and stop waits up to 30 seconds for termination.
 */
package com.hp.magellan.ha;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.actor.Props;

import com.hp.magellan.api.FlowNotifierService;
import com.hp.magellan.api.MagellanSystemService;
import com.hp.magellan.api.NetworkConfigService;
import com.hp.magellan.config.SystemConfig;
import com.hp.magellan.ha.actor.ControllerActor;
import com.hp.magellan.ha.message.DeviceMsg;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.DataPathEvent;
import com.hp.of.ctl.DataPathListener;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.adm.system.SystemInformationService;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.Observable;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * Holds the actor system "mysystem", remoted on this member's address and the configured Akka
 * port, with its controller actor; turns datapath connects and disconnects into device messages
 * for the controller actor. Observers are told once the system is up.
 */
@Component
public class MagellanSystem extends Observable implements MagellanSystemService, DataPathListener {

    private static final Logger log = LoggerFactory.getLogger(MagellanSystem.class);

    private static final String SYSTEM_NAME = "mysystem";
    private static final String CONTROLLER_ACTOR = "controlleractor";

    @Autowired
    private ControllerService controllerService;
    @Autowired
    private DistributedService distributedService;
    @Autowired
    private NetworkConfigService networkConfigService;
    @Autowired
    private SystemInformationService systemInformationService;
    @Autowired
    private FlowNotifierService flowNotifierService;

    private ActorSystem system;
    private ActorRef controllerActor;

    @PostConstruct
    public void start() {
        String address = systemInformationService.getSystem().address().toString();
        // The parsed hostname and port come first and the class loader's configuration is only the
        // fallback, so these two settings override any values loaded from configuration files.
        Config config = ConfigFactory.parseString("akka.remote.netty.tcp.hostname = \"" + address + "\"\n"
                + "akka.remote.netty.tcp.port = " + SystemConfig.port())
                .withFallback(ConfigFactory.load(getClass().getClassLoader()));
        system = ActorSystem.create(SYSTEM_NAME, config, getClass().getClassLoader());
        controllerActor = system.actorOf(ControllerActor.props(controllerService, distributedService,
                networkConfigService, systemInformationService, flowNotifierService), CONTROLLER_ACTOR);
        log.info("Actor system {} started on {}:{}.", SYSTEM_NAME, address, SystemConfig.port());

        // The listener is added before existing datapaths are listed, so a datapath that connects
        // in between is not missed, though it may get two CREATE messages.
        controllerService.addDataPathListener(this);
        for (DataPathInfo info : controllerService.getAllDataPathInfo()) {
            controllerActor.tell(new DeviceMsg(info.dpid(), DeviceMsg.Request.CREATE), ActorRef.noSender());
        }
        // Observable notifies only after setChanged, and observers receive the ActorSystem itself
        // as the argument.
        setChanged();
        notifyObservers(system);
    }

    @PreDestroy
    public void stop() throws Exception {
        controllerService.removeDataPathListener(this);
        system.terminate();
        // Await.result throws a TimeoutException if the system has not terminated within 30
        // seconds, and that exception propagates out of stop.
        Await.result(system.whenTerminated(), Duration.create(30, TimeUnit.SECONDS));
        log.info("Actor system {} stopped.", SYSTEM_NAME);
    }

    @Override
    public void event(DataPathEvent event) {
        // Only DATAPATH_CONNECTED yields CREATE; every other event type becomes STOP.
        DeviceMsg.Request request = event.type() == DataPathEvent.Type.DATAPATH_CONNECTED
                ? DeviceMsg.Request.CREATE : DeviceMsg.Request.STOP;
        controllerActor.tell(new DeviceMsg(event.dpid(), request), ActorRef.noSender());
    }

    public ActorSystem getSystem() {
        return system;
    }

    public ActorRef actorOf(Props props, String name) {
        return system.actorOf(props, name);
    }

    public ActorSelection actorSelection(String path) {
        return system.actorSelection(path);
    }

    public static String getControllerActorPath(String address) {
        return "akka.tcp://" + SYSTEM_NAME + "@" + address + ":" + SystemConfig.port() + "/user/" + CONTROLLER_ACTOR;
    }
}

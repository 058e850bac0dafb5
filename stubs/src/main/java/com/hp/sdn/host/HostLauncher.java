/* Stand-in for the host controller, not the host itself: it does the host's part in starting the application. */
package com.hp.sdn.host;

import com.hp.device.DeviceIdentity;
import com.hp.device.DeviceInfo;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.model.Device;
import com.hp.sdn.teaming.TeamConfigurationService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import lombok.Getter;

import org.apache.cassandra.service.CassandraDaemon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Starts Cassandra, puts the host's services into a parent Spring context, activates the
 * application's OSGi components as the OSGi runtime would, loads the application's own context as
 * a child, and connects simulated switches.
 */
@Getter
public class HostLauncher {
    private static final Logger log = LoggerFactory.getLogger(HostLauncher.class);

    public static final String APP_ID = "com.hp.sdn.app.networkprotector";
    private static final String[] COMPONENTS = { "com.hp.magellan.config.SystemConfig",
            "com.hp.magellan.imc.IMCConfig", "com.hp.magellan.util.MagellanAppManager" };
    private static boolean cassandraStarted;

    private final ControllerService controller = new ControllerService();
    private final AppService appService = new AppService();
    private final HealthService healthService = new HealthService();
    private final AlertService alertService = new AlertService();
    private final SystemInformationService systemInformationService;
    private final DeviceOwnerService deviceOwnerService;
    private final TeamConfigurationService teamConfigurationService = new TeamConfigurationService();
    private final CoordinationService coordinationService = new CoordinationService();
    private final DeviceService deviceService = new DeviceService();
    private final Map<String, Object> properties;
    private final List<Object> components = new ArrayList<>();
    private GenericApplicationContext parent;
    private ClassPathXmlApplicationContext application;

    /**
     * @param address this member's address
     * @param properties the components' configuration
     */
    public HostLauncher(IpAddress address, Map<String, Object> properties) {
        this.systemInformationService = new SystemInformationService(address);
        this.deviceOwnerService = new DeviceOwnerService(systemInformationService);
        this.properties = properties;
    }

    /**
     * Starts Cassandra once for this JVM, in the folder that the system property host.cassandra.dir
     * names (default target/cassandra), on 127.0.0.1:9160.
     */
    public static synchronized void startCassandra() throws Exception {
        if (cassandraStarted) {
            return;
        }
        File dir = new File(System.getProperty("host.cassandra.dir", "target/cassandra")).getAbsoluteFile();
        dir.mkdirs();
        File yaml = new File(dir, "cassandra.yaml");
        Files.write(yaml.toPath(), String.join("\n",
                "cluster_name: host",
                "partitioner: org.apache.cassandra.dht.Murmur3Partitioner",
                "endpoint_snitch: SimpleSnitch",
                "commitlog_sync: periodic",
                "commitlog_sync_period_in_ms: 10000",
                "data_file_directories: [" + new File(dir, "data") + "]",
                "commitlog_directory: " + new File(dir, "commitlog"),
                "saved_caches_directory: " + new File(dir, "saved_caches"),
                "listen_address: 127.0.0.1",
                "rpc_address: 127.0.0.1",
                "start_rpc: true",
                "seed_provider:",
                "  - class_name: org.apache.cassandra.locator.SimpleSeedProvider",
                "    parameters:",
                "      - seeds: \"127.0.0.1\"", "").getBytes(StandardCharsets.UTF_8));
        System.setProperty("cassandra.config", yaml.toURI().toString());
        System.setProperty("cassandra-foreground", "true");
        new CassandraDaemon(true).activate();
        cassandraStarted = true;
        log.info("Cassandra started in {}.", dir);
    }

    /**
     * Starts the host's part, then loads the application with the app in the given state (INSTALLING
     * or UPGRADING), then marks it ACTIVE.
     */
    public void start(Application.State loadingState) throws Exception {
        startCassandra();
        parent = new GenericApplicationContext();
        for (Object service : new Object[] { controller, appService, healthService, alertService,
                systemInformationService, deviceOwnerService, teamConfigurationService, coordinationService,
                deviceService }) {
            parent.getBeanFactory().registerSingleton(service.getClass().getSimpleName(), service);
        }
        parent.refresh();
        for (String name : COMPONENTS) {
            // Components are built by their no-argument constructors from this fixed list of class
            // names, not from component descriptions in bundles as an OSGi runtime builds them.
            Object component = Class.forName(name).getDeclaredConstructor().newInstance();
            for (Method m : component.getClass().getDeclaredMethods()) {
                // Every one-argument method whose name begins with bind gets the parent bean of
                // its parameter type, and getBean throws if that type has no bean or more than
                // one. Declarative Services binds only the references a component declares, and
                // stop here never calls the matching unbind methods.
                if (m.getName().startsWith("bind") && m.getParameterCount() == 1) {
                    m.setAccessible(true);
                    m.invoke(component, parent.getBean(m.getParameterTypes()[0]));
                }
            }
            invoke(component, "activate", "start");
            components.add(component);
            parent.getBeanFactory().registerSingleton(component.getClass().getSimpleName(), component);
            log.info("Component {} activated.", name);
        }
        appService.setState(APP_ID, loadingState);
        log.info("Application {} is {}; loading its context.", APP_ID, loadingState);
        application = new ClassPathXmlApplicationContext(new String[] { "magellan-context.xml" }, parent);
        appService.setState(APP_ID, Application.State.ACTIVE);
        appService.fireEvent(ApplicationEventType.ACTIVATED, APP_ID);
        log.info("Application {} is ACTIVE.", APP_ID);
    }

    /** Calls the first of the named lifecycle methods that the component has. */
    private void invoke(Object component, String... names) throws Exception {
        for (String name : names) {
            // Only the class's own declared methods are searched, not inherited ones. A
            // one-parameter method always gets the properties map, so an activate method that
            // expects a ComponentContext or BundleContext, which Declarative Services can pass,
            // fails here with IllegalArgumentException.
            for (Method m : component.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() <= 1) {
                    m.setAccessible(true);
                    if (m.getParameterCount() == 1) {
                        m.invoke(component, properties);
                    } else {
                        m.invoke(component);
                    }
                    return;
                }
            }
        }
    }

    /** Closes the application's context, deactivates the components and closes the host's context. */
    public synchronized void stop() {
        if (application == null) {
            return;
        }
        application.close();
        application = null;
        for (Object component : components) {
            try {
                invoke(component, "deactivate", "stop");
            } catch (Exception e) {
                log.error("Cannot deactivate {}", component, e);
            }
        }
        parent.close();
        log.info("Application {} stopped.", APP_ID);
    }

    /** A bean of the application's context. */
    public <T> T bean(Class<T> type) {
        return application.getBean(type);
    }

    /** Connects a simulated switch, known to the device service by its identity. */
    public void connect(String dpid, String manufacturer, String hardware, String software, String serial) {
        DataPathId id = DataPathId.valueOf(dpid);
        deviceService.putDevice(id, new Device(new DeviceInfo()
                .withFacet(DeviceIdentity.class, new DeviceIdentity(manufacturer, hardware, hardware, software))));
        controller.connect(new DataPathInfo(id, manufacturer, hardware, software, serial, hardware,
                IpAddress.valueOf("127.0.0.1")));
        log.info("Switch {} connected: {} {} {} s/n {}.", id, manufacturer, hardware, software, serial);
    }

    /**
     * Runs the host with the switches listed in the given files, a line each:
     * dpid;manufacturer;hardware;software;serial number. Ctrl-C stops it.
     */
    public static void main(String[] args) throws Exception {
        HostLauncher host = new HostLauncher(IpAddress.valueOf(System.getProperty("host.address", "127.0.0.1")),
                new HashMap<>());
        host.start(Application.State.INSTALLING);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        for (String file : args) {
            for (String line : Files.readAllLines(new File(file).toPath())) {
                String[] f = line.split(";");
                if (f.length == 5 && !line.startsWith("#")) {
                    host.connect(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim());
                }
            }
        }
        log.info("Host up; Ctrl-C stops it.");
        new CountDownLatch(1).await();
    }
}

/*
 * Starts hosts of their own next to the shared one, each in a given application lifecycle state
 * and pointed at its own keyspace through the host.keyspace system property, to check how those
 * states treat the tables. The property is set just before a host starts and cleared after every
 * test, so later hosts return to the shared keyspace.
 */
package com.hp.magellan.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.magellan.TestHost;
import com.hp.magellan.api.ThrottlerStatisticService;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimit;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimitService;
import com.hp.magellan.devicethrottling.statistics.ThrottlerStatistic;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.ApplicationEventType;
import com.hp.sdn.app.Health;
import com.hp.sdn.host.HostLauncher;
import com.hp.util.ip.IpAddress;

import java.util.HashMap;

import org.apache.cassandra.config.Schema;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.db.ConsistencyLevel;
import org.junit.After;
import org.junit.Test;

/**
 * Hosts of their own, each in a keyspace of its own, so that the shared host's tables stay.
 */
public class StoreLifecycleTest {

    @After
    public void sharedKeyspace() {
        System.clearProperty("host.keyspace");
    }

    /**
     * Makes sure the shared host is up first, then sets the keyspace and starts a new host at its
     * own address in the given state.
     */
    private static HostLauncher start(String address, String keyspace, Application.State state) throws Exception {
        TestHost.shared();
        System.setProperty("host.keyspace", keyspace);
        HostLauncher host = new HostLauncher(IpAddress.valueOf(address), new HashMap<>());
        host.start(state);
        return host;
    }

    @Test
    public void upgradeRebuildsOnlyTablesNotPersistentAndUninstallDropsThem() throws Exception {
        // A host started as installing stores one device limit and one statistic and stops; the
        // devicelimit table still exists in the embedded schema afterwards.
        HostLauncher installed = start("127.0.0.4", "lifecycle", Application.State.INSTALLING);
        installed.bean(DeviceLimitService.class).update(new DeviceLimit(DeviceLimit.Manufacturer.HP,
                DeviceLimit.Family.PROVISION, null, 500));
        ThrottlerStatistic statistic = new ThrottlerStatistic();
        statistic.setDpid(DataPathId.valueOf(1));
        statistic.setNumberOfEvents(1);
        statistic.setTime(0L);
        installed.bean(ThrottlerStatisticService.class).create(statistic);
        installed.stop();
        assertNotNull(Schema.instance.getCFMetaData("lifecycle", "devicelimit"));

        // Upgrading in the same keyspace keeps the device limit row but comes up with no
        // statistics, so only that table was rebuilt. Firing UNINSTALLING before stopping drops
        // both tables.
        HostLauncher upgraded = start("127.0.0.5", "lifecycle", Application.State.UPGRADING);
        assertEquals(1, upgraded.bean(DeviceLimitService.class).getAll().size());
        assertTrue(upgraded.bean(ThrottlerStatisticService.class).getAll().isEmpty());
        upgraded.getAppService().fireEvent(ApplicationEventType.UNINSTALLING, HostLauncher.APP_ID);
        upgraded.stop();
        assertNull(Schema.instance.getCFMetaData("lifecycle", "devicelimit"));
        assertNull(Schema.instance.getCFMetaData("lifecycle", "throttlerstatistic"));
    }

    @Test
    public void healthIsCriticalWhenTheDatabaseFails() throws Exception {
        TestHost.shared();
        System.setProperty("host.keyspace", "health");
        HostLauncher host = new HostLauncher(IpAddress.valueOf("127.0.0.6"), new HashMap<>());
        host.getCoordinationService().getClusterService().setConfiguredNodes(IpAddress.valueOf("127.0.0.6"),
                IpAddress.valueOf("127.0.0.7"));
        host.start(Application.State.INSTALLING);
        try {
            HealthMonitorable monitor = host.getHealthService().getHealthMonitor("com.hp.sdn.app.devicethrottling");
            assertEquals(Health.Status.OK, monitor.health().getStatus());
            // Dropping the device limit table outside the application turns the health monitor
            // from OK to CRITICAL.
            QueryProcessor.process("DROP TABLE health.devicelimit", ConsistencyLevel.ONE);
            assertEquals(Health.Status.CRITICAL, monitor.health().getStatus());
        } finally {
            host.stop();
        }
    }
}

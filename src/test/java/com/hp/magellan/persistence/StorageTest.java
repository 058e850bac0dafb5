/*
 * Exercises persistence against the shared host's Cassandra keyspace: device limits and throttler
 * statistics through their services and DAOs, plus a counter table defined here. All tests on the
 * host share these tables, so the emptied helpers delete every row first and several tests empty
 * the tables again at the end; row counts in the assertions therefore refer only to what the test
 * itself created. Entities are mapped by the annotations on their fields, and the counter DAO
 * takes its keyspace and app manager from the host's beans.
 */
package com.hp.magellan.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.magellan.TestHost;
import com.hp.magellan.api.AppManagerService;
import com.hp.magellan.api.ThrottlerStatisticService;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimit;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimit.Family;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimit.Manufacturer;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimitDAO;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimitEvent;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimitListener;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimitService;
import com.hp.magellan.devicethrottling.statistics.ThrottlerStatistic;
import com.hp.magellan.persistence.annotations.Column;
import com.hp.magellan.persistence.annotations.Counter;
import com.hp.magellan.persistence.annotations.PartitionKey;
import com.hp.magellan.persistence.cassandra.CassandraBaseDAO;
import com.hp.magellan.persistence.cassandra.CassandraUtils;
import com.hp.magellan.persistence.cassandra.KeyspaceProvider;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.host.HostLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.persistence.Entity;

import org.junit.Test;

public class StorageTest {

    /**
     * A minimal counter entity with a text partition key and one counter column, enough to check
     * counter updates on a table not keyed by UUID.
     */
    @Entity(name = "teststatcounter")
    public static class Hits {
        @Column(name = "dpid", type = "varchar")
        @PartitionKey(name = "dpid")
        private String dpid;

        @Column(name = "hits", type = "counter")
        @Counter(name = "hits")
        private Long hits;
    }

    /** A counter table keyed by text, on the host's keyspace and app manager. */
    private static class HitsDAO extends CassandraBaseDAO<Hits> {
        /**
         * Supplies the two beans the base DAO asks for, looked up from the host on each call.
         */
        private final HostLauncher host;

        HitsDAO(HostLauncher host) {
            this.host = host;
        }

        @Override
        protected KeyspaceProvider getKeySpaceProvider() {
            return host.bean(KeyspaceProvider.class);
        }

        @Override
        protected AppManagerService getMagellanAppManager() {
            return host.bean(AppManagerService.class);
        }

        /** Adds one twice and deducts one, then reads the count back. */
        Long upUpDown(Hits hits) throws Exception {
            // Two additions and one deduction through the base DAO, then a read by the text key.
            // The test expects the count to be 1 afterwards.
            addon(hits);
            addon(hits);
            deduct(hits);
            return findUnique("dpid = ?", hits.dpid).hits;
        }
    }

    /**
     * Deletes every stored device limit by id and returns the DAO, so the calling test starts with
     * an empty table.
     */
    private static DeviceLimitDAO emptiedLimits() throws Exception {
        DeviceLimitDAO dao = TestHost.shared().bean(DeviceLimitDAO.class);
        for (DeviceLimit limit : dao.findAll()) {
            dao.delete(limit.getId());
        }
        return dao;
    }

    private static ThrottlerStatisticService emptiedStatistics() throws Exception {
        ThrottlerStatisticService service = TestHost.shared().bean(ThrottlerStatisticService.class);
        for (ThrottlerStatistic statistic : service.getAll()) {
            // The id is turned into a string because the service's delete takes a string id.
            service.delete(statistic.getId().toString());
        }
        return service;
    }

    /**
     * Uses a fixed time, so stored statistics differ only in dpid and event count.
     */
    private static ThrottlerStatistic statistic(String dpid, int events) {
        ThrottlerStatistic statistic = new ThrottlerStatistic();
        statistic.setDpid(DataPathId.valueOf(dpid));
        statistic.setNumberOfEvents(events);
        statistic.setTime(1700000000000L);
        return statistic;
    }

    @Test
    public void deviceLimitServiceStoresAndTellsListeners() throws Exception {
        emptiedLimits();
        DeviceLimitService service = TestHost.shared().bean(DeviceLimitService.class);
        List<DeviceLimitEvent> heard = new CopyOnWriteArrayList<>();
        DeviceLimitListener listener = heard::add;
        service.addListener(listener);
        try {
            // The model is null. Updating a limit without an id creates it and returns it with an
            // id; the second update changes that same row. Both updates notify listeners, and one
            // row remains, so an update of an existing id replaces the row rather than adding one.
            DeviceLimit created = service.update(new DeviceLimit(Manufacturer.NICIRA, Family.OTHER, null, 300));
            created.setPacketInLimit(400);
            service.update(created);
            assertEquals(2, heard.size());
            assertEquals(created.getId(), heard.get(1).getDeviceLimit().getId());
            assertEquals(1, service.getAll().size());
            // The manufacturer is looked up by the enum constant's name, passed as a string.
            assertEquals(Integer.valueOf(400), service.getByManufacturer("NICIRA").get(0).getPacketInLimit());
        } finally {
            service.removeListener(listener);
        }
    }

    @Test
    public void throttlerStatisticServiceStoresAndFindsByDpid() throws Exception {
        ThrottlerStatisticService service = emptiedStatistics();
        ThrottlerStatistic created = service.create(statistic("00:00:00:00:00:00:0e:01", 3));
        List<ThrottlerStatistic> found = service.getByDpid("00:00:00:00:00:00:0e:01");
        assertEquals(1, found.size());
        // The found row equals the created one, so the stored fields round-trip.
        assertEquals(created, found.get(0));
        service.delete(created.getId().toString());
        assertTrue(service.getAll().isEmpty());
    }

    @Test
    public void deviceLimitRowsRoundTripAndUpdateLeavesNullFieldsAlone() throws Exception {
        DeviceLimitDAO dao = emptiedLimits();
        DeviceLimit limit = dao.create(new DeviceLimit(Manufacturer.HP, Family.PROVISION, "5406", 700));
        assertEquals(limit, dao.findById(limit.getId()));

        // A partial entity with only an id and a packet-in limit. The update keeps the stored
        // family and model, so null fields are skipped rather than written.
        DeviceLimit partial = new DeviceLimit();
        partial.setId(limit.getId());
        partial.setPacketInLimit(800);
        dao.update(partial);
        DeviceLimit updated = dao.findById(limit.getId());
        assertEquals(Family.PROVISION, updated.getFamily());
        assertEquals("5406", updated.getModel());
        assertEquals(Integer.valueOf(800), updated.getPacketInLimit());
        // An unknown id gives null rather than an exception.
        assertNull(dao.findById(UUID.randomUUID()));
    }

    @Test
    public void concurrentInsertsWithOtherNullFieldsKeepTheirOwnValues() throws Exception {
        DeviceLimitDAO dao = emptiedLimits();
        // Two threads insert 200 limits, alternating which of family and model is null. The
        // packet-in limit (1 or 2) records which kind each row was, so the checks below can see
        // whether one insert's null field leaked into another row.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<DeviceLimit>> created = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            boolean noFamily = i % 2 == 0;
            created.add(pool.submit(() -> dao.create(noFamily ? new DeviceLimit(Manufacturer.HP, null, "2920", 1)
                    : new DeviceLimit(Manufacturer.HP, Family.PROVISION, null, 2))));
        }
        pool.shutdown();
        try {
            for (Future<DeviceLimit> limit : created) {
                // get() rethrows any insert failure before the rows are counted.
                limit.get();
            }
            List<DeviceLimit> stored = dao.findAll();
            assertEquals(200, stored.size());
            for (DeviceLimit limit : stored) {
                boolean noFamily = limit.getPacketInLimit() == 1;
                assertEquals(noFamily ? null : Family.PROVISION, limit.getFamily());
                assertEquals(noFamily ? "2920" : null, limit.getModel());
            }
        } finally {
            // shutdown was already called, so this only waits for the threads; the table is then
            // emptied even when an assertion failed.
            pool.awaitTermination(10, TimeUnit.SECONDS);
            emptiedLimits();
        }
    }

    @Test
    public void counterOfATextKeyedRowAddsUpAndDeducts() throws Exception {
        HitsDAO dao = new HitsDAO(TestHost.shared());
        // init and buildSchema prepare the DAO and create the counter table before its first use.
        dao.init();
        dao.buildSchema();
        Hits hits = new Hits();
        hits.dpid = "00:00:00:00:00:00:0e:31";
        assertEquals(Long.valueOf(1), dao.upUpDown(hits));
    }

    @Test
    public void deviceLimitFiltersReturnExactlyTheMatchingRows() throws Exception {
        DeviceLimitDAO dao = emptiedLimits();
        dao.create(new DeviceLimit(Manufacturer.HP, Family.PROVISION, "5406", 1));
        dao.create(new DeviceLimit(Manufacturer.HP, Family.PROVISION, "2920", 2));
        dao.create(new DeviceLimit(Manufacturer.HP, Family.COMWARE, "5406", 3));
        dao.create(new DeviceLimit(Manufacturer.NICIRA, Family.PROVISION, "5406", 4));
        // Four rows with overlapping fields: three share the first manufacturer, two of those
        // share the family, and one of those also has the model. Each finer filter therefore
        // narrows to an exact count.
        assertEquals(3, dao.findByManufacturer("HP").size());
        assertEquals(2, dao.findByManufacturerAndFamily("HP", "PROVISION").size());
        List<DeviceLimit> one = dao.findByManufacturerAndFamilyAndModel("HP", "PROVISION", "5406");
        assertEquals(1, one.size());
        assertEquals(Integer.valueOf(1), one.get(0).getPacketInLimit());
        emptiedLimits();
    }

    @Test
    public void leaderboardAddsUpEventsPerDpidMostFirstWithinTheLimit() throws Exception {
        ThrottlerStatisticService service = emptiedStatistics();
        service.create(statistic("00:00:00:00:00:00:0e:11", 3));
        service.create(statistic("00:00:00:00:00:00:0e:11", 2));
        service.create(statistic("00:00:00:00:00:00:0e:12", 4));
        service.create(statistic("00:00:00:00:00:00:0e:13", 1));
        // Events are summed per dpid: 0e:11 totals 3+2=5, 0e:12 has 4 and 0e:13 has 1. With a
        // limit of 2 the list is 5 then 4, and a limit of 10 returns only the three dpids that
        // exist.
        List<ThrottlerStatistic> leaders = service.mostOftenThrottledDpid(2);
        assertEquals(2, leaders.size());
        assertEquals(DataPathId.valueOf("00:00:00:00:00:00:0e:11"), leaders.get(0).getDpid());
        assertEquals(Integer.valueOf(5), leaders.get(0).getNumberOfEvents());
        assertEquals(Integer.valueOf(4), leaders.get(1).getNumberOfEvents());
        assertEquals(3, service.mostOftenThrottledDpid(10).size());
        emptiedStatistics();
    }

    @Test
    public void storedStatisticCarriesItsTtl() throws Exception {
        HostLauncher host = TestHost.shared();
        ThrottlerStatistic created = emptiedStatistics().create(statistic("00:00:00:00:00:00:0e:21", 1));
        // Reads the remaining TTL of one column of the new row with a CQL query on the raw
        // keyspace.
        int ttl = host.bean(KeyspaceProvider.class).getKeyspace().prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF)
                .withCql("SELECT TTL(numberofevents) FROM throttlerstatistic WHERE id = " + created.getId())
                .execute().getResult().getRows().getRowByIndex(0).getColumns().getColumnByIndex(0).getIntegerValue();
        // expireTime is multiplied by 60 to give seconds. If it were 10, expected would be 600,
        // and the TTL read must be at most 600 and above 540, allowing up to a minute between
        // insert and query.
        int expected = com.hp.magellan.config.SystemConfig.expireTime() * 60;
        assertTrue("ttl " + ttl, ttl <= expected && ttl > expected - 60);
        emptiedStatistics();
    }
}

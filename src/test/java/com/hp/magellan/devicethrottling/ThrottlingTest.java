/*
 * Tests device throttling on the shared host. It covers stored packet-in limits, switches put
 * under monitoring, listeners told when a monitored switch exceeds its limit, and the statistics
 * actor that saves counted events on each tick. Each test first replaces all stored limits, floods
 * switches with packet-ins, and then waits for events or checks their absence after a pause.
 * Finally blocks remove listeners and stop monitoring so the next test starts clean. The tests
 * rely on a flood tripping a limit of 20 but not one of 1000, and settings changed through
 * SystemConfig's modified are put back afterwards.
 */
package com.hp.magellan.devicethrottling;

import static com.hp.magellan.TestHost.actorExists;
import static com.hp.magellan.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;

import com.hp.magellan.TestHost;
import com.hp.magellan.api.ThrottlerStatisticService;
import com.hp.magellan.config.SystemConfig;
import com.hp.magellan.devicethrottling.message.CountMessage;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimit;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimit.Family;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimit.Manufacturer;
import com.hp.magellan.devicethrottling.pktlimit.DeviceLimitService;
import com.hp.magellan.devicethrottling.statistics.ThrottlerStatistic;
import com.hp.magellan.exception.business.IllegalOperationException;
import com.hp.magellan.ha.MagellanSystem;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.Application;
import com.hp.sdn.host.HostLauncher;
import com.hp.util.ip.IpAddress;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ThrottlingTest {

    /**
     * Events may be added while heard streams over the list, which a copy-on-write list allows
     * without failing.
     */
    private static class Recorder implements ThrottlerListener {
        private final String name;
        final List<ThrottlerEvent> events = new CopyOnWriteArrayList<>();

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void event(ThrottlerEvent event) {
            events.add(event);
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Compares by DataPathId, so the string only needs to parse to the same id as the event's.
         */
        boolean heard(String dpid) {
            return events.stream().anyMatch(e -> DataPathId.valueOf(dpid).equals(e.getDpid()));
        }
    }

    /** Only these limits are stored. */
    private static DeviceLimit storeOnly(HostLauncher host, DeviceLimit... limits) {
        // Old limits are deleted through the DAO by id, then the new ones are saved in the given
        // order through the service. It returns the saved last limit, or null when none is given,
        // so a test can edit it and save it again.
        DeviceLimitService service = host.bean(DeviceLimitService.class);
        for (DeviceLimit limit : service.getAll()) {
            host.bean(com.hp.magellan.devicethrottling.pktlimit.DeviceLimitDAO.class).delete(limit.getId());
        }
        DeviceLimit last = null;
        for (DeviceLimit limit : limits) {
            last = service.update(limit);
        }
        return last;
    }

    /** Connects and monitors a switch, waiting for its counter actor. */
    private static void monitor(HostLauncher host, String dpid, String mfr, String hw, String sw, String serial)
            throws Exception {
        host.connect(dpid, mfr, hw, sw, serial);
        host.bean(ThrottlerService.class).startMonitorDevice(DataPathId.valueOf(dpid));
        // Counter actors are named by serial only when the manufacturer matches the one compared
        // here and a serial is given; otherwise they are named by dpid. So a switch with serial
        // "None" but another manufacturer still uses its dpid, while two matching switches with
        // serial SER-F1 resolve to the same actor path.
        String suffix = serial == null || !"HP".equals(mfr) ? dpid : serial;
        await(() -> actorExists(host, "/user/devicethrottleractor/devicecounteractor" + suffix));
    }

    /** About a hundred packet-ins a second for two seconds. */
    private static void flood(HostLauncher host, String... dpids) throws Exception {
        // One packet-in per listed dpid per pass, over 200 passes with 10 ms sleeps, so every
        // listed switch gets the same 200.
        for (int i = 0; i < 200; i++) {
            for (String dpid : dpids) {
                host.getController().injectPacketIn(DataPathId.valueOf(dpid));
            }
            Thread.sleep(10);
        }
    }

    private static Recorder listen(HostLauncher host, String name) {
        Recorder recorder = new Recorder(name);
        host.bean(ThrottlerService.class).addListener(recorder);
        return recorder;
    }

    /**
     * Reflection with setAccessible lets the call reach modified whatever its access. A fresh
     * instance is enough because the tests read values back through SystemConfig's static
     * accessors, and only the one key is passed.
     */
    private static void setSystemConfig(String key, int value) throws Exception {
        Method modified = SystemConfig.class.getDeclaredMethod("modified", Map.class);
        modified.setAccessible(true);
        modified.invoke(new SystemConfig(), Collections.singletonMap(key, value));
    }

    @Test
    public void deviceAboveItsLimitIsReportedToEveryListenerAndCounted() throws Exception {
        HostLauncher host = TestHost.shared();
        // Stores a limit of 20 for the first switch's manufacturer and family; the second switch's
        // manufacturer has no stored limit, so it must raise nothing.
        storeOnly(host, new DeviceLimit(Manufacturer.NICIRA, Family.OTHER, null, 20));
        String above = "00:00:00:00:00:00:0f:01";
        String below = "00:00:00:00:00:00:0f:02";
        monitor(host, above, "Nicira, Inc.", "Open vSwitch", "2.5.0", "None");
        monitor(host, below, "Acme", "Switch", "1.0", "None");
        Recorder one = listen(host, "one");
        Recorder two = listen(host, "two");
        try {
            flood(host, above, below);
            await(() -> one.heard(above) && two.heard(above));
            assertFalse(one.heard(below));

            ActorRef noSender = ActorRef.noSender();
            // A tick makes the statistics actor save what it counted; the saved time is expected
            // on a whole minute, a multiple of 60000 ms.
            host.bean(MagellanSystem.class).actorSelection("/user/throttlerStatistics").tell(CountMessage.TICK, noSender);
            ThrottlerStatisticService statistics = host.bean(ThrottlerStatisticService.class);
            await(() -> !statistics.getByDpid(above).isEmpty());
            ThrottlerStatistic saved = statistics.getByDpid(above).get(0);
            assertTrue(saved.getNumberOfEvents() >= 1);
            assertEquals(0, saved.getTime() % 60000);
            assertTrue(statistics.getByDpid(below).isEmpty());

            // With the interval at 60, an event sent straight to the actor for a dpid never
            // monitored is saved on a whole hour, a multiple of 3600000 ms.
            setSystemConfig("throttler.statistic.interval", 60);
            String hourly = "00:00:00:00:00:00:0f:03";
            host.bean(MagellanSystem.class).actorSelection("/user/throttlerStatistics")
                    .tell(new ThrottlerEvent(DataPathId.valueOf(hourly), null), noSender);
            host.bean(MagellanSystem.class).actorSelection("/user/throttlerStatistics").tell(CountMessage.TICK, noSender);
            await(() -> !statistics.getByDpid(hourly).isEmpty());
            assertEquals(0, statistics.getByDpid(hourly).get(0).getTime() % 3600000);
            // get() throws if the dpid is missing, so this checks it is among the ten most
            // throttled.
            assertEquals(hourly, statistics.mostOftenThrottledDpid(10).stream()
                    .filter(s -> s.getDpid().toString().equals(hourly)).findFirst().get().getDpid().toString());
        } finally {
            // Puts the interval back to 1 so later ticks in other tests save on whole minutes
            // again.
            setSystemConfig("throttler.statistic.interval", 1);
            host.bean(ThrottlerService.class).removeListener(one);
            host.bean(ThrottlerService.class).removeListener(two);
            host.bean(ThrottlerService.class).stopMonitorDevice(DataPathId.valueOf(above));
            host.bean(ThrottlerService.class).stopMonitorDevice(DataPathId.valueOf(below));
        }
    }

    @Test
    public void statisticThatFailsToSaveIsSavedAtTheNextTick() throws Exception {
        HostLauncher host = TestHost.shared();
        ActorSelection statistics = host.bean(MagellanSystem.class).actorSelection("/user/throttlerStatistics");
        String dpid = "00:00:00:00:00:00:0f:61";
        // The event is queued before the expiration time is raised, so the first tick tries to
        // save it under the oversized time to live.
        statistics.tell(new ThrottlerEvent(DataPathId.valueOf(dpid), null), ActorRef.noSender());
        int expireTime = SystemConfig.expireTime();
        // a time to live longer than the database takes
        setSystemConfig("throttler.expiration.time", 20000000);
        try {
            statistics.tell(CountMessage.TICK, ActorRef.noSender());
            // That first save is expected to fail. After the old expiration is restored, the next
            // tick must still save the same event, so a failed save has to keep it for later.
            Thread.sleep(500);
        } finally {
            setSystemConfig("throttler.expiration.time", expireTime);
        }
        statistics.tell(CountMessage.TICK, ActorRef.noSender());
        await(() -> !host.bean(ThrottlerStatisticService.class).getByDpid(dpid).isEmpty());
    }

    @Test
    public void hpLimitOfTheModelWinsAndItsEventsGoToEveryDpidOfTheSerialNumber() throws Exception {
        HostLauncher host = TestHost.shared();
        // Three limits for one family: no model at 1000, model "54" at 1000 and model "5406" at
        // 20. Only the 20 can be tripped, so events show that the "5406" limit is chosen for
        // hardware "5406Rzl2".
        storeOnly(host, new DeviceLimit(Manufacturer.HP, Family.PROVISION, null, 1000),
                new DeviceLimit(Manufacturer.HP, Family.PROVISION, "54", 1000),
                new DeviceLimit(Manufacturer.HP, Family.PROVISION, "5406", 20));
        String first = "00:00:00:00:00:00:0f:11";
        String second = "00:00:00:00:00:00:0f:12";
        String comware = "00:00:00:00:00:00:0f:13";
        monitor(host, first, "HP", "5406Rzl2", "KB.16.02.0012", "SER-F1");
        monitor(host, second, "HP", "5406Rzl2", "KB.16.02.0012", "SER-F1");
        // Same model string but a different software line and serial; the test expects no event
        // for it.
        monitor(host, comware, "HP", "5406", "Comware Software, Version 7.1", "SER-F3");
        Recorder recorder = listen(host, "hp");
        try {
            flood(host, first, comware);
            // Only the first switch is flooded, yet the second, which shares serial SER-F1, must
            // hear events too.
            await(() -> recorder.heard(first) && recorder.heard(second));
            assertFalse(recorder.heard(comware));
        } finally {
            host.bean(ThrottlerService.class).removeListener(recorder);
            for (String dpid : new String[] { first, second, comware }) {
                host.bean(ThrottlerService.class).stopMonitorDevice(DataPathId.valueOf(dpid));
            }
        }
    }

    @Test
    public void serialNumberBackUnderAnotherDpidTakesTheLimitOfItsReconnection() throws Exception {
        HostLauncher host = TestHost.shared();
        DeviceLimit limit = storeOnly(host, new DeviceLimit(Manufacturer.HP, Family.PROVISION, null, 1000));
        String before = "00:00:00:00:00:00:0f:51";
        String after = "00:00:00:00:00:00:0f:52";
        ThrottlerService service = host.bean(ThrottlerService.class);
        monitor(host, before, "HP", "2920", "WB.16.02.0012", "SER-R1");
        // The serial leaves monitoring before the limit falls to 20 and then comes back under a
        // new dpid; flooding it must trip the new limit.
        service.stopMonitorDevice(DataPathId.valueOf(before));
        limit.setPacketInLimit(20);
        host.bean(DeviceLimitService.class).update(limit);
        monitor(host, after, "HP", "2920", "WB.16.02.0012", "SER-R1");
        Recorder recorder = listen(host, "reconnect");
        try {
            flood(host, after);
            await(() -> recorder.heard(after));
        } finally {
            service.removeListener(recorder);
            service.stopMonitorDevice(DataPathId.valueOf(after));
        }
    }

    @Test
    public void limitUpdateRecomputesTheLimitOfMonitoredDevices() throws Exception {
        HostLauncher host = TestHost.shared();
        DeviceLimit limit = storeOnly(host, new DeviceLimit(Manufacturer.NICIRA, Family.OTHER, null, 1000));
        String dpid = "00:00:00:00:00:00:0f:21";
        monitor(host, dpid, "Nicira, Inc.", "Open vSwitch", "2.5.0", "None");
        Recorder recorder = listen(host, "update");
        try {
            flood(host, dpid);
            // At 1000 the flood stays quiet.
            Thread.sleep(500);
            assertFalse(recorder.heard(dpid));

            // Lowering to 20 must apply to the switch already monitored, without restarting its
            // monitoring.
            limit.setPacketInLimit(20);
            host.bean(DeviceLimitService.class).update(limit);
            flood(host, dpid);
            await(() -> recorder.heard(dpid));

            limit.setPacketInLimit(1000);
            host.bean(DeviceLimitService.class).update(limit);
            // The pause lets the raised limit arrive and any late events from the last flood land
            // before the list is cleared.
            Thread.sleep(500);
            recorder.events.clear();
            flood(host, dpid);
            Thread.sleep(500);
            assertFalse(recorder.heard(dpid));
        } finally {
            host.bean(ThrottlerService.class).removeListener(recorder);
            host.bean(ThrottlerService.class).stopMonitorDevice(DataPathId.valueOf(dpid));
        }
    }

    @Test
    public void stopEndsTheCountingAndBadCallsAreRefused() throws Exception {
        HostLauncher host = TestHost.shared();
        storeOnly(host, new DeviceLimit(Manufacturer.NICIRA, Family.OTHER, null, 20));
        ThrottlerService service = host.bean(ThrottlerService.class);
        String dpid = "00:00:00:00:00:00:0f:31";
        monitor(host, dpid, "Nicira, Inc.", "Open vSwitch", "2.5.0", "None");
        Recorder recorder = listen(host, "stop");
        try {
            // Stopped before any flood; the 300 ms pause gives the stop time to take effect before
            // packets come.
            service.stopMonitorDevice(DataPathId.valueOf(dpid));
            Thread.sleep(300);
            flood(host, dpid);
            Thread.sleep(500);
            assertFalse(recorder.heard(dpid));
            try {
                // A second stop on the same dpid is refused with IllegalOperationException.
                service.stopMonitorDevice(DataPathId.valueOf(dpid));
                fail("not monitored");
            } catch (IllegalOperationException e) {
                assertTrue(e.getMessage().contains("not being monitored"));
            }
            // A null listener, a null name and a name already in use ("stop") are each refused
            // with IllegalArgumentException.
            for (ThrottlerListener bad : new ThrottlerListener[] { null, new Recorder(null), new Recorder("stop") }) {
                try {
                    service.addListener(bad);
                    fail("refused listener");
                } catch (IllegalArgumentException e) {
                    assertTrue(e.getMessage().startsWith("ThrottlerListener"));
                }
            }
        } finally {
            service.removeListener(recorder);
        }
        try {
            // After its removal in the finally block, the same listener is unknown.
            service.removeListener(recorder);
            fail("unknown listener");
        } catch (IllegalArgumentException e) {
            assertEquals("Listener not found.", e.getMessage());
        }
    }

    @Test
    public void limitUpdateReachesTheOtherTeamMember() throws Exception {
        HostLauncher host = TestHost.shared();
        DeviceLimit limit = storeOnly(host, new DeviceLimit(Manufacturer.NICIRA, Family.OTHER, null, 20));
        IpAddress self = IpAddress.valueOf("127.0.0.1");
        IpAddress other = IpAddress.valueOf("127.0.0.2");
        HostLauncher member = new HostLauncher(other, new HashMap<>());
        member.start(Application.State.ACTIVE);
        String dpid = "00:00:00:00:00:00:0f:41";
        try {
            monitor(member, dpid, "Nicira, Inc.", "Open vSwitch", "2.5.0", "None");
            Recorder recorder = listen(member, "member");
            flood(member, dpid);
            await(() -> recorder.heard(dpid));

            // The update to 1000 is expected to reach the member only after the shared host lists
            // both addresses as configured and active; the 1000 ms pause gives it time to arrive.
            host.getCoordinationService().getClusterService().setConfiguredNodes(self, other);
            host.getSystemInformationService().setActiveMembers(self, other);
            limit.setPacketInLimit(1000);
            host.bean(DeviceLimitService.class).update(limit);
            Thread.sleep(1000);
            recorder.events.clear();
            flood(member, dpid);
            Thread.sleep(500);
            assertFalse(recorder.heard(dpid));
        } finally {
            // Restores the single-node view and stops the member so later tests see only the
            // shared host.
            host.getCoordinationService().getClusterService().setConfiguredNodes(self);
            host.getSystemInformationService().setActiveMembers(self);
            member.stop();
        }
    }
}

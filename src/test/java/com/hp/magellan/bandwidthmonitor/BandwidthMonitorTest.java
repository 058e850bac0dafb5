/*
 * Drives the bandwidth monitor service end to end on the shared host. Each test connects switches
 * with fresh dpids and installs a flow. It then registers listeners for queries made of switch,
 * match and output port, feeds byte counts through the controller, and waits for the values the
 * listeners see. Counts reach listeners as running totals rather than increments. Distinct dpids
 * and source addresses per test keep one test's state on the shared host out of another.
 */
package com.hp.magellan.bandwidthmonitor;

import static com.hp.magellan.TestHost.actorExists;
import static com.hp.magellan.TestHost.await;
import static org.junit.Assert.assertEquals;

import com.hp.magellan.TestHost;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.instr.InstrApplyActions;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.host.HostLauncher;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class BandwidthMonitorTest {

    /**
     * Keeps the latest value and how many updates came; -1 marks that none has arrived, so a
     * reported 0 is still told apart.
     */
    private static class Recorder implements BandwidthListener {
        private final String name;
        final AtomicLong last = new AtomicLong(-1);
        final AtomicLong updates = new AtomicLong();

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void bandwidthUpdate(BandwidthQuery query, long value) {
            last.set(value);
            updates.incrementAndGet();
        }

        @Override
        public String name() {
            return name;
        }
    }

    /**
     * Matches on IPv4 source only; each test builds the flow and the query from the same address
     * so they line up.
     */
    private static Match match(String source) {
        return new Match(new MatchField(OxmBasicFieldType.IPV4_SRC, IpAddress.valueOf(source)));
    }

    /** Connects a switch and installs a flow from the source to port 2 on it. */
    private static DataPathId switchWithFlow(HostLauncher host, String dpid, String source) throws Exception {
        host.connect(dpid, "Nicira, Inc.", "Open vSwitch", "2.5.0", "None");
        // The flow is sent only once the per-switch bandwidth actor, named by dpid, exists.
        await(() -> actorExists(host, "/user/bandwidthcontrolleractor/bandwidthactor" + dpid));
        // Priority 100 with apply-actions output:2 sends matching traffic to port 2, the port the
        // queries name.
        host.getController().sendFlowMod((OfmFlowMod) MessageFactory.create(ProtocolVersion.V_1_3,
                MessageType.FLOW_MOD, FlowModCommand.ADD).priority(100).match(match(source))
                .addInstruction(new InstrApplyActions("output:2")).toImmutable(), DataPathId.valueOf(dpid));
        return DataPathId.valueOf(dpid);
    }

    @Test
    public void listenersOfAQueryGetItsRisingByteCount() throws Exception {
        HostLauncher host = TestHost.shared();
        DataPathId dpid = switchWithFlow(host, "00:00:00:00:00:00:0c:01", "10.1.0.1");
        BandwidthQuery query = new BandwidthQuery(dpid, match("10.1.0.1"), BigPortNumber.valueOf(2));
        Recorder one = new Recorder("one");
        Recorder two = new Recorder("two");
        BandwidthMonitorService service = host.bean(BandwidthMonitorService.class);
        service.add(one, query);
        service.add(two, query);
        // equal to the query but for its match
        Recorder other = new Recorder("other");
        // This listener is still expected to get updates, though its value is not checked.
        service.add(other, new BandwidthQuery(dpid, match("10.1.0.9"), BigPortNumber.valueOf(2)));

        host.getController().addBytes(dpid, match("10.1.0.1"), 1500);
        await(() -> one.last.get() == 1500 && two.last.get() == 1500 && other.updates.get() > 0);
        // Another 500 gives 2000 for both listeners, so they see the running total, not the
        // increment.
        host.getController().addBytes(dpid, match("10.1.0.1"), 500);
        await(() -> one.last.get() == 2000 && two.last.get() == 2000);
    }

    @Test
    public void removedListenerStopsWhileTheOtherGoesOn() throws Exception {
        HostLauncher host = TestHost.shared();
        DataPathId dpid = switchWithFlow(host, "00:00:00:00:00:00:0c:11", "10.1.0.2");
        BandwidthQuery query = new BandwidthQuery(dpid, match("10.1.0.2"), BigPortNumber.valueOf(2));
        Recorder kept = new Recorder("kept");
        Recorder removed = new Recorder("removed");
        BandwidthMonitorService service = host.bean(BandwidthMonitorService.class);
        service.add(kept, query);
        service.add(removed, query);
        host.getController().addBytes(dpid, match("10.1.0.2"), 100);
        await(() -> kept.last.get() == 100 && removed.last.get() == 100);

        service.remove(removed, query);
        // Removing from a query on port 3, which this listener never joined, is expected to throw
        // nothing.
        service.remove(removed, new BandwidthQuery(dpid, match("10.1.0.2"), BigPortNumber.valueOf(3)));
        // Gives the removal time to settle before the baseline is read, so an update already under
        // way is not counted against it.
        Thread.sleep(500);
        long updatesBefore = removed.updates.get();
        host.getController().addBytes(dpid, match("10.1.0.2"), 100);
        await(() -> kept.last.get() == 200);
        // The removed listener saw nothing new while the kept one went from 100 to 200.
        assertEquals(updatesBefore, removed.updates.get());
        assertEquals(100, removed.last.get());
    }

    @Test
    public void eachSwitchReportsItsOwnCountKeepsItWhenTheFlowGoesAndStopsOnDisconnect() throws Exception {
        HostLauncher host = TestHost.shared();
        DataPathId first = switchWithFlow(host, "00:00:00:00:00:00:0c:21", "10.1.0.3");
        DataPathId second = switchWithFlow(host, "00:00:00:00:00:00:0c:22", "10.1.0.3");
        Recorder onFirst = new Recorder("first");
        Recorder onSecond = new Recorder("second");
        BandwidthMonitorService service = host.bean(BandwidthMonitorService.class);
        service.add(onFirst, new BandwidthQuery(first, match("10.1.0.3"), BigPortNumber.valueOf(2)));
        service.add(onSecond, new BandwidthQuery(second, match("10.1.0.3"), BigPortNumber.valueOf(2)));
        // Same match on two switches with different counts: each listener must see only its own
        // switch's total.
        host.getController().addBytes(first, match("10.1.0.3"), 10);
        host.getController().addBytes(second, match("10.1.0.3"), 20);
        await(() -> onFirst.last.get() == 10 && onSecond.last.get() == 20);

        // Deleting the flow on the second switch still brings an update, and the total stays at 20
        // rather than dropping.
        host.getController().sendFlowMod((OfmFlowMod) MessageFactory.create(ProtocolVersion.V_1_3,
                MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT).priority(100).match(match("10.1.0.3"))
                .toImmutable(), second);
        long updates = onSecond.updates.get();
        await(() -> onSecond.updates.get() > updates);
        assertEquals(20, onSecond.last.get());

        // While the first switch refuses requests its listener is still told something, though the
        // value is not checked. Clearing the refusal with null and adding 10 then gives 20.
        host.getController().setRefusal(first, "bad request");
        long refused = onFirst.updates.get();
        await(() -> onFirst.updates.get() > refused);
        host.getController().setRefusal(first, null);
        host.getController().addBytes(first, match("10.1.0.3"), 10);
        await(() -> onFirst.last.get() == 20);

        // Disconnecting the switch removes its bandwidth actor.
        host.getController().disconnect(second);
        await(() -> !actorExists(host, "/user/bandwidthcontrolleractor/bandwidthactor" + second));
    }
}

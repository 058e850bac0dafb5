/*
 * Drives the flow service end to end on a shared test host. Each test connects simulated switches
 * through the host launcher and waits until the matching device actor exists under the controller
 * actor. It then sends flow-mod messages through the FlowService bean, blocks on the returned
 * future, and reads the controller's flow table for that datapath to see where the flow landed.
 * The tests share one host, so each uses its own datapath id to keep flow tables apart, and one
 * test starts a second host as another cluster member. Notifiers and cluster settings that a test
 * changes are restored in finally blocks.
 */
package com.hp.magellan.ha;

import static com.hp.magellan.TestHost.actorExists;
import static com.hp.magellan.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import akka.actor.ActorRef;

import com.hp.magellan.TestHost;
import com.hp.magellan.api.FlowNotifierService;
import com.hp.magellan.api.FlowService;
import com.hp.magellan.flow.FlowModLifeCycleNotifier;
import com.hp.magellan.ha.exceptions.FlowServiceException;
import com.hp.magellan.ha.message.DeviceMsg;
import com.hp.magellan.ha.message.FlowModMsg;
import com.hp.of.ctl.ControllerService;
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
import com.hp.sdn.app.Application;
import com.hp.sdn.host.HostLauncher;
import com.hp.util.ip.IpAddress;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class FlowServiceTest {

    /**
     * Builds an immutable OpenFlow 1.3 flow mod with a fixed priority, cookie and output action.
     * Only the command, the IPv4 source match and the hard timeout vary, so an ADD and a
     * DELETE_STRICT built with the same source and timeout describe the same flow.
     */
    static OfmFlowMod flow(FlowModCommand command, String source, int hardTimeout) {
        return (OfmFlowMod) MessageFactory.create(ProtocolVersion.V_1_3, MessageType.FLOW_MOD, command)
                .priority(30000).cookie(0xabcL).hardTimeout(hardTimeout)
                .match(new Match(new MatchField(OxmBasicFieldType.IPV4_SRC, IpAddress.valueOf(source))))
                .addInstruction(new InstrApplyActions("output:2")).toImmutable();
    }

    /**
     * Returns the table id of the first entry in the controller's flow table for the datapath, or
     * -1 when that table is empty, so -1 stands for "no flow present" in the assertions.
     */
    private static int table(HostLauncher host, String dpid) {
        List<ControllerService.FlowEntry> entries = host.getController().getFlowTable(DataPathId.valueOf(dpid));
        return entries.isEmpty() ? -1 : entries.get(0).getFlowMod().getTableId().toInt();
    }

    /**
     * Connects a simulated switch with the given software string and a serial number formed from
     * the dpid, then polls until its device actor appears, so no test sends a flow mod before the
     * actor is there.
     */
    private static void connect(HostLauncher host, String dpid, String software) throws Exception {
        host.connect(dpid, "HP", "J9850A", software, "SN" + dpid);
        await(() -> actorExists(host, "/user/controlleractor/deviceactor" + dpid));
    }

    @Test
    public void flowModReachesTheSwitchTableThatTableIdUtilsPicks() throws Exception {
        // The shared host carries state between tests, hence a datapath id used by this test
        // alone.
        HostLauncher host = TestHost.shared();
        String dpid = "00:00:00:00:00:00:0b:01";
        connect(host, dpid, "K.15.18.0006");
        // get() blocks until the flow service finishes, so the table read below already sees the
        // result.
        host.bean(FlowService.class).sendFlowMod(new FlowModMsg(flow(FlowModCommand.ADD, "10.0.0.1", 0), "app", DataPathId.valueOf(dpid))).get();
        assertEquals(100, table(host, dpid));
    }

    @Test
    public void broadcastReachesEverySwitchAndDeleteRemovesIt() throws Exception {
        HostLauncher host = TestHost.shared();
        String newer = "00:00:00:00:00:00:0b:11";
        String older = "00:00:00:00:00:00:0b:12";
        connect(host, newer, "K.15.18.0006");
        connect(host, older, "K.14.02.0001");
        FlowService flowService = host.bean(FlowService.class);

        // A null datapath sends the flow to every connected switch. The two switches differ only
        // in software string, and the expected tables (100 for one, 0 for the other) show that the
        // table choice depends on it.
        flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.ADD, "10.0.0.2", 0), "app", null)).get();
        assertEquals(100, table(host, newer));
        assertEquals(0, table(host, older));

        // DELETE_STRICT with the same match removes the entry from both switches, so both tables
        // read -1.
        flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.DELETE_STRICT, "10.0.0.2", 0), "app", null)).get();
        assertEquals(-1, table(host, newer));
        assertEquals(-1, table(host, older));
    }

    @Test
    public void refusedFlowModFailsWithTheDeviceAndNotMasterStopsTheDeviceActor() throws Exception {
        HostLauncher host = TestHost.shared();
        String dpid = "00:00:00:00:00:00:0b:21";
        connect(host, dpid, "K.15.18.0006");
        // A copy-on-write list, because the notifier may be called on threads other than the
        // test's.
        List<String> heard = new CopyOnWriteArrayList<>();
        FlowModLifeCycleNotifier notifier = new FlowModLifeCycleNotifier() {
            public void preCreate(FlowModMsg msg, boolean localOnly) {
                heard.add("preCreate");
            }

            public void executed(FlowModMsg msg) {
                heard.add("executed");
            }

            public void executionError(FlowModMsg msg, Throwable e) {
                heard.add("executionError");
            }
        };
        // The notifier is registered on the shared host, so the finally block must remove it, or
        // it would hear later tests' flow mods.
        host.bean(FlowNotifierService.class).addFlowModNotifier(notifier);
        FlowService flowService = host.bean(FlowService.class);
        try {
            flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.ADD, "10.0.0.3", 0), "app", DataPathId.valueOf(dpid))).get();
            // A successful send gives two callbacks: preCreate, then executed.
            assertEquals(2, heard.size());
            assertEquals("executed", heard.get(1));

            // Makes the controller refuse further flow mods to this datapath, giving the stated
            // reason.
            host.getController().setRefusal(DataPathId.valueOf(dpid), "table full");
            try {
                flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.ADD, "10.0.0.4", 0), "app", DataPathId.valueOf(dpid))).get();
                fail("a refused flow mod must fail");
            } catch (FlowServiceException e) {
                // The first cause's message is the datapath id of the device that refused.
                assertEquals(dpid, e.getCauses().get(0).getMessage());
            }
            // Index 3, because the failed send added preCreate at index 2 and executionError after
            // it.
            assertEquals("executionError", heard.get(3));
            // An ordinary refusal leaves the device actor running.
            assertTrue(actorExists(host, "/user/controlleractor/deviceactor" + dpid));

            host.getController().setRefusal(DataPathId.valueOf(dpid), "controller is not master");
            try {
                flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.ADD, "10.0.0.4", 0), "app", DataPathId.valueOf(dpid))).get();
                fail("a refused flow mod must fail");
            } catch (FlowServiceException e) {
                // Unlike the refusal above, the not-master refusal stops the device actor. The
                // stop happens asynchronously, so the test polls for it.
                await(() -> !actorExists(host, "/user/controlleractor/deviceactor" + dpid));
            }
        } finally {
            host.bean(FlowNotifierService.class).removeFlowModNotifier(notifier);
        }
    }

    @Test
    public void refreshableFlowOutlivesItsHardTimeoutUntilDeleted() throws Exception {
        HostLauncher host = TestHost.shared();
        String dpid = "00:00:00:00:00:00:0b:31";
        connect(host, dpid, "K.15.18.0006");
        FlowService flowService = host.bean(FlowService.class);
        // a non-strict delete, which the refresh cache refuses after the switch took it
        flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.DELETE, "10.0.0.50", 0), "app", DataPathId.valueOf(dpid))).get();
        // The hard timeout is 4 seconds. The 5-second sleep passes it, yet the flow is still in
        // table 100, so it outlived its timeout on the switch.
        flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.ADD, "10.0.0.5", 4), "app", DataPathId.valueOf(dpid))).get();
        Thread.sleep(5000);
        assertEquals(100, table(host, dpid));

        // Deleting with the same match and timeout ends the flow. The table is empty at once and
        // still empty 2.5 seconds later, so nothing brings the flow back.
        flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.DELETE_STRICT, "10.0.0.5", 4), "app", DataPathId.valueOf(dpid))).get();
        assertEquals(-1, table(host, dpid));
        Thread.sleep(2500);
        assertEquals(-1, table(host, dpid));
    }

    @Test
    public void repeatedCreateKeepsTheDeviceActorsWhileStopDeletesTheFlowsItSent() throws Exception {
        HostLauncher host = TestHost.shared();
        String dpid = "00:00:00:00:00:00:0b:41";
        connect(host, dpid, "K.15.18.0006");
        host.bean(FlowService.class).sendFlowMod(new FlowModMsg(flow(FlowModCommand.ADD, "10.0.0.6", 0), "app", DataPathId.valueOf(dpid))).get();
        assertEquals(100, table(host, dpid));
        // what MagellanSystem sends when the switch connects again
        host.bean(MagellanSystem.class).actorSelection("/user/controlleractor")
                .tell(new DeviceMsg(DataPathId.valueOf(dpid), DeviceMsg.Request.CREATE), ActorRef.noSender());
        // The CREATE message is told asynchronously with no sender, so the test waits a fixed half
        // second before checking that the flow and both actors survived.
        Thread.sleep(500);
        assertEquals(100, table(host, dpid));
        assertTrue(actorExists(host, "/user/controlleractor/deviceactor" + dpid));
        assertTrue(actorExists(host, "/user/bandwidthcontrolleractor/bandwidthactor" + dpid));
        // what MagellanSystem sends when the switch disconnects
        host.bean(MagellanSystem.class).actorSelection("/user/controlleractor")
                .tell(new DeviceMsg(DataPathId.valueOf(dpid), DeviceMsg.Request.STOP), ActorRef.noSender());
        // STOP deletes the flows this host sent to the switch. The deletion is asynchronous, so
        // the test polls for the empty table.
        await(() -> table(host, dpid) == -1);
    }

    @Test
    public void flowModForAnotherMembersSwitchIsForwardedUnlessLocalOnly() throws Exception {
        HostLauncher host = TestHost.shared();
        IpAddress self = IpAddress.valueOf("127.0.0.1");
        IpAddress other = IpAddress.valueOf("127.0.0.2");
        // A second host at another loopback address acts as the cluster member that owns the
        // switch.
        HostLauncher member = new HostLauncher(other, new HashMap<>());
        member.start(Application.State.ACTIVE);
        String dpid = "00:00:00:00:00:00:0b:51";
        try {
            connect(member, dpid, "K.15.18.0006");
            // Makes both hosts configured and active and names the other one owner of the
            // datapath, so the shared host does not install the flow itself.
            host.getCoordinationService().getClusterService().setConfiguredNodes(self, other);
            host.getSystemInformationService().setActiveMembers(self, other);
            host.getDeviceOwnerService().setOwner(DataPathId.valueOf(dpid), other);
            FlowService flowService = host.bean(FlowService.class);

            // The second argument true means local only: nothing is forwarded, so the owning
            // member's table stays empty.
            flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.ADD, "10.0.0.7", 0), "app", DataPathId.valueOf(dpid)), true).get();
            assertEquals(-1, table(member, dpid));

            // Without the flag the flow mod travels to the owner, which installs it in table 100,
            // while the shared host's own table for that datapath stays empty.
            flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.ADD, "10.0.0.7", 0), "app", DataPathId.valueOf(dpid))).get();
            assertEquals(100, table(member, dpid));
            assertFalse(host.getController().getFlowTable(DataPathId.valueOf(dpid)).size() > 0);

            // With the owner stopped, no answer arrives, and the one-second timed get throws
            // TimeoutException.
            member.stop();
            try {
                flowService.sendFlowMod(new FlowModMsg(flow(FlowModCommand.ADD, "10.0.0.8", 0), "app", DataPathId.valueOf(dpid))).get(1, TimeUnit.SECONDS);
                fail("the stopped member cannot answer");
            } catch (TimeoutException e) {
                // the timed get gives up as its contract says
            }
        } finally {
            // Restores a one-member cluster on the shared host and stops the member even when an
            // assertion failed earlier.
            host.getCoordinationService().getClusterService().setConfiguredNodes(self);
            host.getSystemInformationService().setActiveMembers(self);
            member.stop();
        }
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.ctl;

import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketListenerRole;
import com.hp.of.ctl.pkt.SequencedPacketListener;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.InstrApplyActions;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.mp.MBodyMutableFlowStatsRequest;
import com.hp.of.lib.msg.DataPathMessageFuture;
import com.hp.of.lib.msg.MessageBatchFuture;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMultipartReply;
import com.hp.of.lib.msg.OfmMutableMultipartRequest;
import com.hp.of.lib.msg.OpenflowMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

/**
 * The OpenFlow controller: simulated datapaths whose flow tables the flow mods change, packet-ins
 * handed to packet listeners, and flow class registration.
 */
public class ControllerService {
    private final Map<DataPathId, DataPathInfo> datapaths = new ConcurrentHashMap<>();
    private final Map<DataPathId, List<FlowEntry>> tables = new ConcurrentHashMap<>();
    private final Map<DataPathId, String> refusals = new ConcurrentHashMap<>();
    private final List<DataPathListener> dataPathListeners = new CopyOnWriteArrayList<>();
    private final List<SequencedPacketListener> packetListeners = new CopyOnWriteArrayList<>();
    private final Map<String, FlowClass> flowClasses = new ConcurrentHashMap<>();
    private final ControllerConfig controllerConfig = new ControllerConfig();
    private volatile boolean hybridMode = Boolean.getBoolean("host.hybrid");
    private int flowClassCount;

    // ----- datapaths

    /** A simulated switch connects; the datapath listeners are told. */
    public void connect(DataPathInfo info) {
        datapaths.put(info.dpid(), info);
        tables.putIfAbsent(info.dpid(), new CopyOnWriteArrayList<>());
        fire(new DataPathEvent(DataPathEvent.Type.DATAPATH_CONNECTED, info.dpid()));
    }

    /** A simulated switch disconnects; its flow table stays for a later look. */
    public void disconnect(DataPathId dpid) {
        if (datapaths.remove(dpid) != null) {
            fire(new DataPathEvent(DataPathEvent.Type.DATAPATH_DISCONNECTED, dpid));
        }
    }

    private void fire(DataPathEvent event) {
        for (DataPathListener l : dataPathListeners) {
            l.event(event);
        }
    }

    public DataPathInfo getDataPathInfo(DataPathId dpid) {
        return datapaths.get(dpid);
    }

    public Collection<DataPathInfo> getAllDataPathInfo() {
        return Collections.unmodifiableCollection(datapaths.values());
    }

    public void addDataPathListener(DataPathListener listener) {
        dataPathListeners.add(listener);
    }

    public void removeDataPathListener(DataPathListener listener) {
        dataPathListeners.remove(listener);
    }

    /** From now on the switch refuses flow mods and flow-stats requests with this problem; null accepts again. */
    public void setRefusal(DataPathId dpid, String problem) {
        if (problem == null) {
            refusals.remove(dpid);
        } else {
            refusals.put(dpid, problem);
        }
    }

    // ----- flow mods and statistics

    public void sendFlowMod(OfmFlowMod flowMod, DataPathId dpid) throws OpenflowException {
        String problem = check(dpid);
        if (problem != null) {
            throw new OpenflowException(problem);
        }
        apply(flowMod, dpid);
    }

    public MessageFuture sendConfirmedFlowMod(OfmFlowMod flowMod, DataPathId dpid) throws OpenflowException {
        DataPathMessageFuture f = new DataPathMessageFuture();
        // In this stub the returned future is already settled when the method returns, whereas the
        // controller's confirmed flow mod completes only once the switch has answered.
        MessageBatchFuture batch = new MessageBatchFuture(Collections.singletonList(f));
        String problem = check(dpid);
        if (problem == null) {
            apply(flowMod, dpid);
            f.setSuccess(null);
        } else {
            f.setFailure(problem);
        }
        batch.update();
        return batch;
    }

    /** Answers a flow-stats request from the datapath's flow table. */
    public MessageFuture send(OpenflowMessage msg, DataPathId dpid) throws OpenflowException {
        if (!datapaths.containsKey(dpid)) {
            throw new OpenflowException("Datapath not connected: " + dpid);
        }
        if (!(msg instanceof OfmMutableMultipartRequest)) {
            // This stub answers only flow-stats multipart requests and throws on any other
            // message, whereas the controller's send transmits any OpenFlow message to the
            // datapath.
            throw new OpenflowException("The stand-in answers flow-stats requests only: " + msg);
        }
        MessageFuture future = new MessageFuture();
        if (refusals.containsKey(dpid)) {
            future.setFailure(refusals.get(dpid));
            return future;
        }
        MBodyMutableFlowStatsRequest req =
                (MBodyMutableFlowStatsRequest) ((OfmMutableMultipartRequest) msg).getBody();
        List<MBodyFlowStats> stats = new ArrayList<>();
        for (FlowEntry e : getFlowTable(dpid)) {
            OfmFlowMod fm = e.getFlowMod();
            if ((TableId.ALL.equals(req.getTableId()) || req.getTableId().equals(fm.getTableId()))
                    && req.getMatch().isSubsetOf(fm.getMatch())
                    && (req.getOutPort() == null || outputs(fm, "output:" + req.getOutPort()))) {
                stats.add(new MBodyFlowStats(fm.getTableId(), fm.getPriority(), fm.getCookie(), fm.getMatch(),
                        e.getByteCount()));
            }
        }
        future.setSuccess(new OfmMultipartReply(msg.getVersion(), new MBodyFlowStats.Array(stats)));
        return future;
    }

    private static boolean outputs(OfmFlowMod fm, String action) {
        for (Instruction i : fm.getInstructions()) {
            if (i instanceof InstrApplyActions && ((InstrApplyActions) i).getActionList().contains(action)) {
                return true;
            }
        }
        return false;
    }

    private String check(DataPathId dpid) {
        if (!datapaths.containsKey(dpid)) {
            return "Datapath not connected: " + dpid;
        }
        return refusals.get(dpid);
    }

    private synchronized void apply(OfmFlowMod fm, DataPathId dpid) {
        List<FlowEntry> table = tables.get(dpid);
        FlowEntry same = find(table, fm);
        switch (fm.getCommand()) {
        case ADD:
            table.remove(same);
            table.add(new FlowEntry(fm, same == null ? 0 : same.byteCount));
            break;
        case MODIFY_STRICT:
            if (same != null) {
                table.set(table.indexOf(same), new FlowEntry(fm, same.byteCount));
            }
            break;
        case DELETE_STRICT:
            table.remove(same);
            break;
        case DELETE:
            table.removeIf(e -> fm.getMatch().isSubsetOf(e.getFlowMod().getMatch()));
            break;
        default:
            throw new IllegalArgumentException("The stand-in switch does not take " + fm.getCommand());
        }
    }

    private static FlowEntry find(List<FlowEntry> table, OfmFlowMod fm) {
        for (FlowEntry e : table) {
            OfmFlowMod t = e.getFlowMod();
            if (t.getPriority() == fm.getPriority() && t.getMatch().equals(fm.getMatch())
                    && (TableId.ALL.equals(fm.getTableId()) || t.getTableId().equals(fm.getTableId()))) {
                return e;
            }
        }
        return null;
    }

    /** The datapath's flow entries, those past their hard timeout dropped. */
    public List<FlowEntry> getFlowTable(DataPathId dpid) {
        List<FlowEntry> table = tables.getOrDefault(dpid, Collections.emptyList());
        long now = System.currentTimeMillis();
        table.removeIf(e -> e.getFlowMod().getHardTimeout() > 0
                && now - e.installedAt >= e.getFlowMod().getHardTimeout() * 1000L);
        return table;
    }

    /** Counts bytes on every flow entry of the datapath whose match holds all of the given fields. */
    public void addBytes(DataPathId dpid, Match match, long bytes) {
        for (FlowEntry e : getFlowTable(dpid)) {
            if (match.isSubsetOf(e.getFlowMod().getMatch())) {
                e.byteCount += bytes;
            }
        }
    }

    /** One entry of a simulated flow table. */
    public static class FlowEntry {
        @Getter
        private final OfmFlowMod flowMod;
        @Getter
        private volatile long byteCount;
        private final long installedAt = System.currentTimeMillis();

        FlowEntry(OfmFlowMod flowMod, long byteCount) {
            this.flowMod = flowMod;
            this.byteCount = byteCount;
        }
    }

    // ----- packet-ins

    public void addPacketListener(SequencedPacketListener listener, PacketListenerRole role, int altitude) {
        // This stub ignores role and altitude, so listeners hear packet-ins in the order they were
        // added; the controller orders its packet listeners by role and then by altitude.
        packetListeners.add(listener);
    }

    public void removePacketListener(SequencedPacketListener listener) {
        packetListeners.remove(listener);
    }

    /** A packet-in from the datapath, handed to every packet listener. */
    public void injectPacketIn(DataPathId dpid) {
        for (SequencedPacketListener l : packetListeners) {
            l.event(new MessageContext(dpid));
        }
    }

    // ----- flow classes and settings

    synchronized FlowClass registerFlowClass(FlowClassRegistrator r) {
        if (flowClasses.containsKey(r.id)) {
            throw new IllegalStateException("Flow class already registered: " + r.id);
        }
        flowClassCount++;
        FlowClass fc = new FlowClass(r.id, r.key, r.description, new LinkedHashSet<>(r.lowerIds),
                new LinkedHashSet<>(r.higherIds), new LinkedHashSet<>(r.fields), new LinkedHashSet<>(r.actions),
                20000 + 10 * flowClassCount, (long) flowClassCount << 48);
        flowClasses.put(fc.id(), fc);
        return fc;
    }

    public void unregisterFlowClass(FlowClass flowClass, String key) {
        FlowClass fc = flowClasses.get(flowClass.id());
        if (fc != null && fc.key().equals(key)) {
            flowClasses.remove(fc.id());
        }
    }

    public Collection<FlowClass> getFlowClasses() {
        return Collections.unmodifiableCollection(flowClasses.values());
    }

    public ControllerConfig getControllerConfig() {
        return controllerConfig;
    }

    public boolean isHybridMode() {
        return hybridMode;
    }

    public void setHybridMode(boolean hybridMode) {
        this.hybridMode = hybridMode;
    }
}

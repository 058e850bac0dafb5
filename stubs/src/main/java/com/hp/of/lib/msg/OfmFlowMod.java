/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An immutable flow mod. */
public class OfmFlowMod extends OpenflowMessage {
    private static final long serialVersionUID = 1L;

    protected FlowModCommand command;
    protected long cookie;
    protected int priority;
    protected TableId tableId = TableId.valueOf(0);
    protected long bufferId = 0xffffffffL;
    protected Match match = new Match();
    protected int hardTimeout;
    protected List<Instruction> instructions = new ArrayList<>();

    OfmFlowMod(ProtocolVersion version, FlowModCommand command) {
        super(version, MessageType.FLOW_MOD);
        this.command = command;
    }

    OfmFlowMod(OfmFlowMod other) {
        this(other.getVersion(), other.command);
        cookie = other.cookie;
        priority = other.priority;
        tableId = other.tableId;
        bufferId = other.bufferId;
        match = other.match;
        hardTimeout = other.hardTimeout;
        instructions = new ArrayList<>(other.instructions);
    }

    public FlowModCommand getCommand() {
        return command;
    }

    public long getCookie() {
        return cookie;
    }

    public int getPriority() {
        return priority;
    }

    public TableId getTableId() {
        return tableId;
    }

    public long getBufferId() {
        return bufferId;
    }

    public Match getMatch() {
        return match;
    }

    public int getHardTimeout() {
        return hardTimeout;
    }

    public List<Instruction> getInstructions() {
        return Collections.unmodifiableList(instructions);
    }

    @Override
    public String toString() {
        return "{FLOW_MOD " + command + ", table: " + tableId + ", prio: " + priority + ", cookie: 0x"
                + Long.toHexString(cookie) + ", " + match + ", hard: " + hardTimeout + "}";
    }
}

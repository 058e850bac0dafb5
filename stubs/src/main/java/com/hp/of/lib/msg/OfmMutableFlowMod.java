/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;

import java.util.List;

public class OfmMutableFlowMod extends OfmFlowMod {
    private static final long serialVersionUID = 1L;

    OfmMutableFlowMod(ProtocolVersion version, FlowModCommand command) {
        super(version, command);
    }

    OfmMutableFlowMod(OfmFlowMod other) {
        super(other);
    }

    public OfmMutableFlowMod command(FlowModCommand command) {
        this.command = command;
        return this;
    }

    public OfmMutableFlowMod cookie(long cookie) {
        this.cookie = cookie;
        return this;
    }

    public OfmMutableFlowMod priority(int priority) {
        this.priority = priority;
        return this;
    }

    public OfmMutableFlowMod tableId(TableId tableId) {
        this.tableId = tableId;
        return this;
    }

    public OfmMutableFlowMod bufferId(long bufferId) {
        this.bufferId = bufferId;
        return this;
    }

    public OfmMutableFlowMod match(Match match) {
        this.match = match;
        return this;
    }

    public OfmMutableFlowMod hardTimeout(int hardTimeout) {
        this.hardTimeout = hardTimeout;
        return this;
    }

    public OfmMutableFlowMod addInstruction(Instruction instruction) {
        instructions.add(instruction);
        return this;
    }

    public OfmMutableFlowMod clearInstructions() {
        instructions.clear();
        return this;
    }

    @Override
    public List<Instruction> getInstructions() {
        return instructions;
    }

    /**
     * The mutable message stays writable after this call, unlike the real library, where
     * toImmutable leaves the mutable invalid and later writes to it throw InvalidMutableException.
     */
    public OpenflowMessage toImmutable() {
        return new OfmFlowMod(this);
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.mp;

import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.match.Match;
import com.hp.util.ip.BigPortNumber;

import java.io.Serializable;

/** Which flows a flow-stats request asks for; no output port means any. */
public class MBodyMutableFlowStatsRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private TableId tableId = TableId.ALL;
    private BigPortNumber outPort;
    private Match match = new Match();

    public MBodyMutableFlowStatsRequest tableId(TableId tableId) {
        this.tableId = tableId;
        return this;
    }

    public MBodyMutableFlowStatsRequest outPort(BigPortNumber outPort) {
        this.outPort = outPort;
        return this;
    }

    public MBodyMutableFlowStatsRequest match(Match match) {
        this.match = match;
        return this;
    }

    public TableId getTableId() {
        return tableId;
    }

    public BigPortNumber getOutPort() {
        return outPort;
    }

    public Match getMatch() {
        return match;
    }
}

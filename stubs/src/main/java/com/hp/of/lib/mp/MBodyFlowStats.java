/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.mp;

import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.match.Match;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The statistics of one flow entry. */
@Getter
@AllArgsConstructor
public class MBodyFlowStats implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TableId tableId;
    private final int priority;
    private final long cookie;
    private final Match match;
    private final long byteCount;

    /** The entries of a flow-stats reply. */
    @Getter
    @AllArgsConstructor
    public static class Array implements Serializable {
        private static final long serialVersionUID = 1L;

        private final List<MBodyFlowStats> list;
    }
}

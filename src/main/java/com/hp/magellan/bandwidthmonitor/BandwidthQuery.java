package com.hp.magellan.bandwidthmonitor;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;
import com.hp.util.ip.BigPortNumber;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Message class that defines a query to the controller for bandwidth usage.
 */
@Getter
@ToString(exclude = "match")
@EqualsAndHashCode(exclude = "match")
@AllArgsConstructor
public class BandwidthQuery implements Serializable {
    
    /**
     * Fixed so serialized queries stay readable while fields are unchanged; change it when the
     * field set changes.
     */
    private static final long serialVersionUID = 8145968753747075255L;

    /**
     * Equality, hashing and the text form use dpid and output only. Two queries differing only in
     * match are equal and share one map entry.
     */
    @NonNull private final DataPathId dpid;
    @NonNull private final transient Match match; // Match is not serializable
    private final BigPortNumber output;

}

package com.hp.magellan.bandwidthmonitor.message;

import com.hp.magellan.bandwidthmonitor.BandwidthQuery;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Holds one device's byte counts keyed by query, as a snapshot of the child's map.
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "byteCountMsgs" })))
public class ByteCountListMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<BandwidthQuery, Long> byteCountMsgs;
}

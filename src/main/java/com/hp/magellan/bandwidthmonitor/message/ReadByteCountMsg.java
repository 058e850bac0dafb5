/*
 * Message that adds or removes a tracked query in a device counter actor. The controller routes it
 * to the child named for the query's dpid.
 */
package com.hp.magellan.bandwidthmonitor.message;

import com.hp.magellan.bandwidthmonitor.BandwidthQuery;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({ "query", "type"})))
public class ReadByteCountMsg implements Serializable {

    public enum Type implements Serializable {
        /**
         * DeviceFlowByteCounterActor acts on ADD and REMOVE only; an UPDATE message leaves its map
         * unchanged.
         */
        ADD, REMOVE, UPDATE
    }

    private static final long serialVersionUID = 1L;

    @NonNull
    private final BandwidthQuery query;

    // Not final, but @NonNull makes @RequiredArgsConstructor take it as the second argument, and
    // @Data adds a setter.
    @NonNull
    private Type type;

    // Left out of the constructor because it is neither final nor @NonNull; it starts at 0 and can
    // only be set through the generated setter.
    private long byteCount = 0L;
}

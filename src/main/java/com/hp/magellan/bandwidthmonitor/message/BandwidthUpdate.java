/*
 * Serializable message pairing one query with its byte count for BandwidthListenerHandlerActor.
 * Lombok's @NonNull makes construction with a null query or a null count throw
 * NullPointerException.
 */
package com.hp.magellan.bandwidthmonitor.message;

import com.hp.magellan.bandwidthmonitor.BandwidthQuery;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "query", "byteCount" })))
public class BandwidthUpdate implements Serializable {

    private static final long serialVersionUID = 1L;

    @NonNull
    private final BandwidthQuery query;

    @NonNull
    private final Long byteCount;
}

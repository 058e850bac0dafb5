/*
 * Serializable value pairing a device's datapath ID and serial number with a packet count; Lombok
 * generates accessors, equals, hashCode and the all-arguments constructor.
 */
package com.hp.magellan.devicethrottling.message;

import com.hp.of.lib.dt.DataPathId;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PacketInLimit implements Serializable {

    private static final long serialVersionUID = 5709142877144805147L;
    
    private DataPathId dpid;
    private String serialNumber;
    private long packetCount;

    public boolean canEqual(Object other) {
        return other instanceof PacketInLimit;
    }
    
}

/*
 * Serializable message that asks for a CREATE, STOP or UPDATE action on one device, identified by
 * datapath ID and serial number, with its packet-in limit.
 */
package com.hp.magellan.devicethrottling.message;

import com.hp.of.lib.dt.DataPathId;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DeviceMsg implements Serializable {

    private static final long serialVersionUID = 4535729716555670636L;
    
    private DataPathId dpid;
    private String serialNumber;
    private DeviceMsg.Request request;
    private int packetInLimit;

    /**
     * Lombok's generated equals calls this, so two objects compare equal only when the other one
     * is also a DeviceMsg.
     */
    public boolean canEqual(Object other) {
        return other instanceof DeviceMsg;
    }
    
    public enum Request {
        CREATE, STOP, UPDATE;
    }
}

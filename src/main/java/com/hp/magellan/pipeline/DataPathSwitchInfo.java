/*
 * Lombok @Data bean holding a switch's description strings, serial number, device type, DataPathId
 * and remote address.
 */
package com.hp.magellan.pipeline;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.IpAddress;

import lombok.Data;

import org.springframework.stereotype.Component;

/**
 * Holds switch/pathinfo data for a datapathId
 */
@Component
@Data
public class DataPathSwitchInfo {
    private String manufacturerDescription;
    private String hardwareDescription;
    private String softwareDescription; 
    private String serialNumber;
    private String deviceTypeName;
    private DataPathId dpid;
    private IpAddress remoteAddress;

    public boolean canEqual(Object other) {
        return other instanceof DataPathSwitchInfo;
    }
}

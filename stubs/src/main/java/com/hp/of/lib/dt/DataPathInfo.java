/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.dt;

import com.hp.util.ip.IpAddress;

import lombok.AllArgsConstructor;

/** What a connected switch told of itself. */
@AllArgsConstructor
public class DataPathInfo {
    private final DataPathId dpid;
    private final String manufacturerDescription;
    private final String hardwareDescription;
    private final String softwareDescription;
    private final String serialNumber;
    private final String deviceTypeName;
    private final IpAddress remoteAddress;

    public DataPathId dpid() {
        return dpid;
    }

    public String manufacturerDescription() {
        return manufacturerDescription;
    }

    public String hardwareDescription() {
        return hardwareDescription;
    }

    public String softwareDescription() {
        return softwareDescription;
    }

    public String serialNumber() {
        return serialNumber;
    }

    public String deviceTypeName() {
        return deviceTypeName;
    }

    public IpAddress remoteAddress() {
        return remoteAddress;
    }

    @Override
    public String toString() {
        return "{dpid: " + dpid + ", mfr: " + manufacturerDescription + ", hw: " + hardwareDescription + ", sw: "
                + softwareDescription + ", s/n: " + serialNumber + "}";
    }
}

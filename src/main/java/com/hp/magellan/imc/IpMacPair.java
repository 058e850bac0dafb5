package com.hp.magellan.imc;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * pairs an IP address with a MAC address
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class IpMacPair {

    // IP addr
    private IpAddress ipAddress;

    // mac addr
    private MacAddress macAddress;

}

package com.hp.magellan.api.imc;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Date;

/**
 * Value object represents common information about a IMC user.
 */
public interface User {

    /**
     * @return user id.
     */
    String id();

    /**
     * @return user name.
     */
    String userName();

    /**
     * @return full name (first and last name).
     */
    String fullName();

    /**
     * @return Service name.
     */
    String serviceName();

    /**
     * @return service template name.
     */
    String serviceTemplateName();

    /**
     * @return time when the user was online first time.
     */
    Date startTime();

    /**
     * @return online time.
     */
    int onlineTime();

    /**
     * @return device IP address (NAS IP address).
     */
    IpAddress deviceIp();


    /**
     * @return IP address of user's terminal (user's device).
     */
    IpAddress framedIp();

    /**
     * @return framed MAC address.
     */
    MacAddress macAddress();

    /**
     * @return device port.
     */
    int devicePort();

    /**
     * @return CISCO session uuid.
     */
    String connectionId();

    /**
     * @return event sequence id.
     */
    String eventSeqId();

    /**
     * @return time when the user record was updated at last.
     */
    Date updateTime();

    /**
     * @return device slot.
     */
    String deviceSlot();

    /**
     * @return NAT IP address.
     */
    IpAddress natIp();

    /**
     * Record timestamp, exposed separately from startTime and updateTime.
     */
    Date timestamp();

    /**
     * Byte totals are long so large traffic counters fit without int overflow.
     */
    long totalIncomingBytes();

    long totalOutgoingBytes();

    /**
     * Terminal vendor and type describe the user's device, not the NAS device returned by
     * deviceIp.
     */
    String terminalVendor();

    String terminalType();
}

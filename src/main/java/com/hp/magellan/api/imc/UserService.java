package com.hp.magellan.api.imc;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * User IMC service. Provides API for the IMC user cache.
 */
public interface UserService {

    /**
     * Looks up user's name by IP Address only. One instance
     * of IP Address can represent a number of users (terminals).
     * If a number of users match the IP Address then method
     * returns first match from the list of all matches.
     *
     * @param ip address.
     * @return null if user is not found.
     */
    String findUserNameByIp(IpAddress ip);

    /**
     * Looks up user's name by MAC only. One instance
     * of MAC address can represent a number of users.
     * If a number of users match the MAC address then method
     * returns first match from the list of all matches.
     *
     * @param mac address.
     * @return null if user is not found.
     */
    String findUserNameByMac(MacAddress mac);


    /**
     * Looks up user's name by IP Address and Mac Address when combination of addresses are
     * unique.
     *
     * @param ip  address.
     * @param mac mac address
     * @return null if user is not found.
     */
    String findUserNameByIpAddressAndMac(IpAddress ip, MacAddress mac);

}

package com.hp.magellan.api.imc;

import com.google.common.base.Optional;
import com.hp.magellan.imc.AsyncDoneCallback;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * User IMC service. Provides API for the IMC user cache.
 */
public interface UserCacheService {

    /**
     * Looks up user's name by IP Address and MAC. One instance of
     * IP Address can represent a number of users (terminals).
     *
     * @param ip       address.
     * @param mac      address of the device. Can be null.
     * @param callback with user name or absent.
     */
    void findUserNameByIpAndMac(IpAddress ip, MacAddress mac,
                                AsyncDoneCallback<Optional<String>> callback);

}

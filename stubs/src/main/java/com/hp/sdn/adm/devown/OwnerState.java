/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.adm.devown;

import com.hp.util.ip.IpAddress;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class OwnerState {
    private final IpAddress ownerIp;

    public IpAddress ownerIp() {
        return ownerIp;
    }
}

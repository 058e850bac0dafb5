/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.system;

import com.hp.api.Id;
import com.hp.util.ip.IpAddress;

import java.util.UUID;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class SystemInformation {
    private final Id<SystemInformation, UUID> id;
    private final IpAddress address;
    private final SystemRole role;
    private final SystemStatus status;

    public Id<SystemInformation, UUID> getId() {
        return id;
    }

    public IpAddress address() {
        return address;
    }

    public SystemRole role() {
        return role;
    }

    public SystemStatus status() {
        return status;
    }
}

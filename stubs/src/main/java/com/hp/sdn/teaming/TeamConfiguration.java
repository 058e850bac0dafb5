/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.teaming;

import com.hp.util.ip.IpAddress;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TeamConfiguration {
    private final IpAddress teamIp;
}

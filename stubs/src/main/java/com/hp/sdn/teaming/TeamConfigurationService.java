/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.teaming;

import lombok.Getter;
import lombok.Setter;

/** The team configuration: none unless set. */
public class TeamConfigurationService {
    @Getter
    @Setter
    private volatile TeamConfiguration configuration;
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.sdn.adm.alert;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AlertTopic {
    private final String id;
    private final String origin;
    private final String description;
}

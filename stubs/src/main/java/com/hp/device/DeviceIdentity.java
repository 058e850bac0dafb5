/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.device;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The identity facet of a device: vendor, product name, type name (model) and firmware. */
@Getter
@AllArgsConstructor
public class DeviceIdentity {
    private final String vendor;
    private final String name;
    private final String typeName;
    private final String firmwareVersion;
}

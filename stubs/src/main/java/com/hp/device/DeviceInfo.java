/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.device;

import java.util.HashMap;
import java.util.Map;

/** What the host knows of a device, as facets looked up by type. */
public class DeviceInfo {
    private final Map<Class<?>, Object> facets = new HashMap<>();

    public <T> DeviceInfo withFacet(Class<T> type, T facet) {
        facets.put(type, facet);
        return this;
    }

    public <T> T getFacet(Class<T> type) {
        return type.cast(facets.get(type));
    }
}

/*
 * Checks that an out-of-range port setting leaves the earlier port in place.
 */
package com.hp.magellan.config;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SystemConfigTest {

    @Test
    public void invalidPortUpdateKeepsThePreviousPort() {
        SystemConfig config = new SystemConfig();
        Map<String, Object> props = new HashMap<>();
        props.put("akka.port", 9191);
        config.activate(props);
        assertEquals(Integer.valueOf(9191), SystemConfig.port());

        // 70000 is above the highest TCP port, 65535, so modified keeps 9191. The same map,
        // reused, then takes 9090.
        props.put("akka.port", 70000);
        config.modified(props);
        assertEquals(Integer.valueOf(9191), SystemConfig.port());

        props.put("akka.port", 9090);
        config.modified(props);
        assertEquals(Integer.valueOf(9090), SystemConfig.port());
    }
}

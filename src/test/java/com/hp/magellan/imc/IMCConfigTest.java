/*
 * Checks that IMCConfig ignores a host update that is not an address and keeps the last valid
 * host. host() is static, so it reflects whichever settings were last applied.
 */
package com.hp.magellan.imc;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IMCConfigTest {

    @Test
    public void badHostUpdateKeepsThePreviousHost() {
        IMCConfig config = new IMCConfig();
        Map<String, Object> props = new HashMap<>();
        props.put("magellan.imc.host", "127.0.0.9");
        config.activate(props);
        assertEquals("127.0.0.9", IMCConfig.host());

        props.put("magellan.imc.host", "not-an-address");
        config.modified(props);
        assertEquals("127.0.0.9", IMCConfig.host());

        props.put("magellan.imc.host", "127.0.0.1");
        config.modified(props);
        assertEquals("127.0.0.1", IMCConfig.host());
    }
}

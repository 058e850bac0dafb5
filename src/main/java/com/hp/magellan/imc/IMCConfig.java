/*
 * Holds the IMC connection and user-cache settings in static fields, so other classes read them
 * through static accessors without a reference to this component. The component framework calls
 * activate on start and modified on each change, and both hand the property map to extractConfig.
 * extractConfig reads each key through ConfigUtils with a validator and passes the current value
 * as the default. Until activation runs, the accessors return the built-in defaults.
 */
package com.hp.magellan.imc;

import com.hp.magellan.util.Validators;
import com.hp.sdn.misc.ConfigUtils;

import java.util.Map;

import lombok.Data;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;

@Data
@Component(metatype = true, immediate = true)
public class IMCConfig {

    private static final int DEFAULT_IMC_PORT = 8080;
    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final String DEFAULT_IMC_USER = "admin";
    private static final String DEFAULT_PWD = "";
    /**
     * Becomes the maximum number of entries in IMCUserCache.
     */
    private static final int DEFAULT_IMC_MAX_CACHE_SIZE = 50000;
    /**
     * In seconds. IMCUserCache passes it to expireAfterWrite with TimeUnit.SECONDS.
     */
    private static final int DEFAULT_IMC_ENTRY_TTL = 2;

    /**
     * Static so that the static accessors can serve values that extractConfig writes from the
     * component instance.
     */
    private static String host = DEFAULT_HOST;
    private static Integer port = DEFAULT_IMC_PORT;
    private static String user = DEFAULT_IMC_USER;
    private static String password = DEFAULT_PWD;
    private static Integer maxCacheSize = DEFAULT_IMC_MAX_CACHE_SIZE;
    private static Integer entryTTL = DEFAULT_IMC_ENTRY_TTL;


    /**
     * These constants are property key names, and the annotation supplies the default shown for
     * each key.
     */
    @Property(description = "IMC server host", value = DEFAULT_HOST)
    private static final String IMC_HOST = "magellan.imc.host";

    @Property(description = "IMC server port", intValue = DEFAULT_IMC_PORT)
    private static final String IMC_PORT = "magellan.imc.port";

    @Property(description = "IMC service user", value = DEFAULT_IMC_USER)
    private static final String IMC_USER = "magellan.imc.user";

    @Property(description = "IMC service password", passwordValue = DEFAULT_PWD)
    private static final String IMC_PWD_PROPERTY = "magellan.imc.password";

    @Property(description = "IMC max cache size", intValue = DEFAULT_IMC_MAX_CACHE_SIZE)
    private static final String IMC_MAX_CACHE_SIZE = "magellan.imc.max_cache_size";

    @Property(description = "IMC cache expiration time in seconds", intValue = DEFAULT_IMC_ENTRY_TTL)
    private static final String IMC_ENTRY_TTL = "magellan.imc.expiration_time";

    @Activate
    protected void activate(Map<String, Object> config) {
            extractConfig(config);
        }

    @Modified
    protected void modified(Map<String, Object> config) {
            extractConfig(config);
        }

    /**
     * The host must pass the IP address check and the port the TCP/UDP port check, while the cache
     * size and TTL must be positive. User and password have no validator. IMCUserCache reads the
     * size and TTL only in its init, so later changes here do not resize or re-time an existing
     * cache.
     */
    private void extractConfig(Map<String, Object> config) {
        host = ConfigUtils.readString(config, IMC_HOST, new Validators.IpAddressValidator(), host);
        port = ConfigUtils.readInt(config, IMC_PORT, new Validators.TcpUdpPortValidator(), port);
        user = ConfigUtils.readString(config, IMC_USER, null, user);
        password = ConfigUtils.readString(config, IMC_PWD_PROPERTY, null, password);
        maxCacheSize = ConfigUtils.readInt(config, IMC_MAX_CACHE_SIZE, new Validators.PositiveValidator(), maxCacheSize);
        entryTTL = ConfigUtils.readInt(config, IMC_ENTRY_TTL, new Validators.PositiveValidator(), entryTTL);
        }

    public static String host() {
        return host;
    }

    public static Integer port() {
        return port;
    }

    public static String user() {
        return user;
    }

    public static String password() {
        return password;
    }

    public static Integer maxCacheSize() {
        return maxCacheSize;
    }

    public static Integer entryTTL() {
        return entryTTL;
    }
}

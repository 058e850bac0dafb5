/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.persistence.cassandra.entitymgr;

/** Names the keyspace of the host's Cassandra store: system property "host.keyspace", default "magellan". */
public final class ConnectionManager {
    private static final KeySpace KEYSPACE = new KeySpace();

    private ConnectionManager() {
    }

    public static KeySpace getKeySpace() {
        return KEYSPACE;
    }

    public static final class KeySpace {
        public String getKeyspaceName() {
            return System.getProperty("host.keyspace", "magellan");
        }
    }
}

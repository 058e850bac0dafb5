/*
 * Spring component named magellanKeyspaceProvider that reads the keyspace name from
 * ConnectionManager and uses a fixed connection pool name. init in the parent calls
 * getKeyspaceName, so startup blocks until ConnectionManager can supply the keyspace.
 */
package com.hp.magellan.persistence.cassandra;

import com.hp.util.persistence.cassandra.entitymgr.ConnectionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("magellanKeyspaceProvider")
public class MagellanKeyspaceProviderManager extends KeyspaceProviderAbstract {

    private static final Logger log = LoggerFactory.getLogger(MagellanKeyspaceProviderManager.class);
    private final String CONNECTION_POOL_NAME = "Magellan-Connection-Pool";

    @Override
    public String getKeyspaceName() {
        // Any exception leads to a 3000 ms pause and a recursive retry, with no limit on attempts.
        // An interrupt only ends the current pause early, and retrying continues.
        try {
            return ConnectionManager.getKeySpace().getKeyspaceName();
        } catch (Exception e) {
            log.info("Cassandra keyspace not available. Trying to get it again...");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                //do nothing
            }
            return getKeyspaceName();
        }
    }

    @Override
    public String getConnectionPoolName() {
        return CONNECTION_POOL_NAME;
    }


}

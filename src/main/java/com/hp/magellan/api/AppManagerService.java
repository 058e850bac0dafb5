/*
 * Declares store checks that take a Cassandra DAO, a way to mark a store deployed, and queries for
 * install, uninstall and upgrade phases.
 */
package com.hp.magellan.api;

import com.hp.magellan.persistence.cassandra.CassandraBaseDAO;

/**
 * Service for signalling store/app-related State
 */
public interface AppManagerService {
    void evaluateStore(CassandraBaseDAO<?> dao);

    void setStoreDeployed(CassandraBaseDAO<?> dao);

    boolean isStoreDeployed(CassandraBaseDAO<?> dao);

    boolean isUninstalling();

    boolean isInstalling();

    boolean isUpgrading();
}

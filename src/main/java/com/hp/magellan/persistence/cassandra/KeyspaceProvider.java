package com.hp.magellan.persistence.cassandra;

import com.netflix.astyanax.Keyspace;

public interface KeyspaceProvider {

    /**
     * Name of the keyspace the provider connects to and creates if absent.
     */
    String getKeyspaceName();

    /**
     * Provides access to the current keyspace object.
     *
     * @return the current keyspace
     */
    Keyspace getKeyspace();
}

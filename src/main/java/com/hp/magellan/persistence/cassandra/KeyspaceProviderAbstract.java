/*
 * Sets up a Cassandra keyspace client once, when the container calls init after construction, and
 * shuts it down when the bean is destroyed. init builds a Thrift connection pool to one local seed
 * and an Astyanax context for the keyspace that the subclass names. It then starts the context,
 * keeps its client, and creates the keyspace if it does not yet exist. Subclasses supply
 * getKeyspaceName and getConnectionPoolName. getKeyspace returns null until init has run.
 */
package com.hp.magellan.persistence.cassandra;

import com.google.common.collect.ImmutableMap;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.CountingConnectionPoolMonitor;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.retry.BoundedExponentialBackoff;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KeyspaceProviderAbstract implements KeyspaceProvider {

    private static final Logger log = LoggerFactory.getLogger(KeyspaceProviderAbstract.class);

    /**
     * A single seed at the local host on port 9160, the Cassandra Thrift port.
     */
    private static final String SEEDS = "127.0.0.1:9160";
    private static final int MAX_CONNS_PER_HOST = 100;
    /**
     * 300000 ms, which is five minutes.
     */
    private static final int CONNECT_TIMEOUT = 300000;

    private AstyanaxContext<Keyspace> astyanaxContext;
    private Keyspace keyspace;

    @PostConstruct
    protected void init() {

        // The pool opens 10 connections per host at start and allows at most 100. Each operation
        // has a 300000 ms socket timeout.
        ConnectionPoolConfigurationImpl connPool = new ConnectionPoolConfigurationImpl(getConnectionPoolName())
                .setMaxConnsPerHost(MAX_CONNS_PER_HOST)
                .setSeeds(SEEDS)
                .setMaxOperationsPerConnection(10000)
                .setMaxPendingConnectionsPerHost(20)
                .setConnectionLimiterMaxPendingCount(20)
                .setConnectionLimiterWindowSize(2000)
                .setMaxTimeoutCount(3)
                .setSocketTimeout(300000)
                .setTimeoutWindow(300000)
                .setMaxFailoverCount(-1)
                .setLatencyAwareBadnessThreshold(20f)
                .setLatencyAwareUpdateInterval(10000)
                .setLatencyAwareResetInterval(60000)
                .setLatencyAwareWindowSize(100)
                .setLatencyAwareSentinelCompare(100f)
                .setMaxTimeoutWhenExhausted(10000)
                .setInitConnsPerHost(10)
                .setConnectTimeout(CONNECT_TIMEOUT);

        // Targets CQL 3.0.0 against Cassandra 1.2. The retry policy backs off exponentially from
        // 250 ms up to 10000 ms, with at most 10 attempts.
        astyanaxContext = new AstyanaxContext.Builder()
                .withAstyanaxConfiguration(
                        new AstyanaxConfigurationImpl().setCqlVersion("3.0.0")
                                .setTargetCassandraVersion("1.2")
                                .setRetryPolicy(new BoundedExponentialBackoff(250, 10000, 10))
                                .setDiscoveryDelayInSeconds(10000)
                                .setDiscoveryDelayInSeconds(10000)
                )
                .withConnectionPoolConfiguration(connPool)
                .withConnectionPoolMonitor(new CountingConnectionPoolMonitor())
                .forKeyspace(getKeyspaceName())
                .buildKeyspace(ThriftFamilyFactory.getInstance());

        // The context must be started before getClient, and the client must be set before
        // initKeyspace, because keyspace validation goes through that client.
        astyanaxContext.start();
        keyspace = astyanaxContext.getClient();
        initKeyspace();
    }

    protected abstract String getConnectionPoolName();

    @PreDestroy
    private void stop() {
        // Guards the case where init never assigned the context. The shutdown message is logged
        // either way.
        if (astyanaxContext != null) {
            astyanaxContext.shutdown();
        }
        log.info("Cassandra context for [{}] was shutdown.", getConnectionPoolName());
    }

    /**
     * Provides access to the current keyspace object.
     *
     * @return the current keyspace
     */
    @Override
    public Keyspace getKeyspace() {
        return keyspace;
    }

    /**
     * Validates the keyspace.
     *
     * @return True if already exists, false otherwise
     */
    private boolean validateKeyspace() {
        try {
            // A null description or a ConnectionException are both treated as a missing keyspace,
            // which triggers creation.
            if (keyspace.describeKeyspace() == null) {
                return false;
            }
        } catch (ConnectionException e) {
            log.info("Keyspace does not exist");
            return false;
        }
        return true;
    }

    /**
     * Inits the keyspace, creating a new keyspace if needed.
     */
    private void initKeyspace() {
        try {
            if (!validateKeyspace()) {
                // Creates the keyspace with SimpleStrategy and a replication factor of 1. If
                // creation fails, the error is only logged and init still returns normally.
                keyspace.createKeyspace(ImmutableMap.<String, Object>builder()
                        .put("strategy_options",
                                ImmutableMap.<String, Object>builder()
                                        .put("replication_factor", "1")
                                        .build())
                        .put("strategy_class", "SimpleStrategy")
                        .build()
                );
                log.info("keyspace created!");
            }
        } catch (ConnectionException e) {
            log.error("Error initializing keyspace", e);
        }
    }

}

/*
 * Holds one entity's table name, columns, keys, indexes and counter. It serves both as the
 * Configuration that CQLBuilder reads and as the Builder that fills it. Column names and types sit
 * in two parallel lists appended together, so position i in each list describes the same column.
 */
package com.hp.magellan.persistence.cassandra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Table metadata of one entity class, filled through its Builder side by CassandraBaseDAO.
 */
public class BeanConfiguration implements Configuration, Configuration.Builder {

    private final Class<?> entityClass;
    private String tableName;
    /**
     * Kept in step with columnTypes by addColumn; this order is the order in which statements list
     * columns and bind values.
     */
    private final List<String> columnNames = new ArrayList<>();
    private final List<String> columnTypes = new ArrayList<>();
    /**
     * The key and index lists start empty, so their getters return empty lists rather than null
     * before the setters run; tableName and counter stay null until set.
     */
    private List<String> partitionKeys = new ArrayList<>();
    private List<String> clusteringKeys = new ArrayList<>();
    private List<String> indexes = new ArrayList<>();
    private String counter;

    public BeanConfiguration(Class<?> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int index) {
        return columnNames.get(index);
    }

    @Override
    public String getColumnType(int index) {
        return columnTypes.get(index);
    }

    @Override
    public List<String> getIndexes() {
        return indexes;
    }

    @Override
    public List<String> getKeys() {
        // Builds a new list on each call, with partition keys first: partition (id) and clustering
        // (time) give [id, time].
        List<String> keys = new ArrayList<>(partitionKeys);
        keys.addAll(clusteringKeys);
        return keys;
    }

    @Override
    public List<String> getPartitionKeys() {
        return partitionKeys;
    }

    @Override
    public List<String> getClusteringKeys() {
        return clusteringKeys;
    }

    @Override
    public Class getEntityClass() {
        return entityClass;
    }

    @Override
    public String getCounter() {
        return counter;
    }

    @Override
    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void addColumn(final String name, final String type) {
        columnNames.add(name);
        columnTypes.add(type);
    }

    @Override
    public void setPartitionKeys(String... partitionKeys) {
        // Arrays.asList yields a fixed-size list backed by the varargs array, so a list returned
        // after a setter runs cannot be added to or removed from.
        this.partitionKeys = Arrays.asList(partitionKeys);
    }

    @Override
    public void setClusteringKeys(String... clusteringKeys) {
        this.clusteringKeys = Arrays.asList(clusteringKeys);
    }

    @Override
    public void setIndexes(String... indexes) {
        this.indexes = Arrays.asList(indexes);
    }

    @Override
    public void setCounter(final String counter) {
        this.counter = counter;
    }
}

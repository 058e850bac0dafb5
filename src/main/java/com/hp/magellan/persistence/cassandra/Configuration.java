package com.hp.magellan.persistence.cassandra;

import java.util.List;

/**
 * A simple interface providing comprehensive access to a collection of metadata about the C* table
 * associated with an entity.
 */
public interface Configuration {

    /**
     * Gets the table name.
     *
     * @return table name
     */
    String getTableName();

    /**
     * Gets the number of table columns.
     *
     * @return column count
     */
    int getColumnCount();

    /**
     * Gets the name of the specified table column.
     *
     * @param index 0-based index of the column
     * @return column name
     */
    String getColumnName(int index);

    /**
     * Gets the data type of the specified table column.
     *
     * @param index 0-based index of the column
     * @return column data type
     */
    String getColumnType(int index);

    /**
     * Gets the list of columns belonging to the table's indexes.
     *
     * @return list of index column names, an empty list if there are no index columns
     */
    List<String> getIndexes();

    /**
     * Gets the complete list of table Key columns (Partition and Clustering).
     *
     * @return list of key column names, an empty list if there are no key columns
     */
    List<String> getKeys();

    /**
     * Gets the list of columns belonging to the table's Partition Key.
     *
     * @return list of partition key column names
     */
    List<String> getPartitionKeys();

    /**
     * Gets the list of columns belonging to the table's Clustering Key.
     *
     * @return list of clustering key column names
     */
    List<String> getClusteringKeys();

    /**
     * Gets the class whose individual entities represent rows in the associated table. This might be
     * referred to as the "domain" class.
     *
     * @return an entity class
     */
    Class getEntityClass();

    /**
     * Gets the name of the counter associated with the table.
     *
     * @return the internal counter name
     */
    String getCounter();

    /**
     * An interface providing methods to build a Configuration object with a set of metadata about a
     * table.
     */
    public interface Builder {

        /**
         * Sets the name of the entity's associated table.
         *
         * @param tableName the table name
         */
        void setTableName(final String tableName);

        /**
         * Adds a column to the table.
         *
         * @param name the column name
         * @param type the data type (as a String)
         */
        void addColumn(final String name, final String type);

        /**
         * Specifies the partition key column name(s).
         *
         * @param partitionKeys partition key column(s)
         */
        void setPartitionKeys(String... partitionKeys);

        /**
         * Specifies the clustering key column name(s).
         *
         * @param partitionKeys clustering key column(s)
         */
        void setClusteringKeys(String... partitionKeys);

        /**
         * Specifies the indexed column name(s).
         *
         * @param indexes indexed column(s)
         */
        void setIndexes(String... indexes);

        /**
         * Specifies the name of the counter associated with the table.
         *
         * @param counter the counter name
         */
        void setCounter(final String counter);
    }
}

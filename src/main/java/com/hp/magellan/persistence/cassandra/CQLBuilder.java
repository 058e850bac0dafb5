package com.hp.magellan.persistence.cassandra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the CQL statements of one table from its Configuration. Columns come in configuration
 * order, which is the order CassandraBaseDAO binds values in; null fields set through
 * withNullFields (per thread) and counter columns are left out of inserts and updates, and key
 * columns out of the SET of an update.
 */
public class CQLBuilder {

    private final Configuration configuration;

    /**
     * Being per thread, concurrent calls on one shared builder each see their own null fields.
     * Each thread starts with none.
     */
    private final ThreadLocal<List<String>> nullFields = ThreadLocal.withInitial(Collections::emptyList);

    public CQLBuilder(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Names the fields of the calling thread's next statement's entity that are null; it stays in
     * force on that thread until its next call.
     */
    public CQLBuilder withNullFields(List<String> nullFields) {
        this.nullFields.set(nullFields);
        return this;
    }

    public List<String> getNullFields() {
        return nullFields.get();
    }

    public List<String> getSchemaDDL() {
        String table = configuration.getTableName();
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < configuration.getColumnCount(); i++) {
            columns.add(configuration.getColumnName(i) + " " + configuration.getColumnType(i));
        }
        List<String> partitionKeys = configuration.getPartitionKeys();
        // With no partition key configured, the first column is the partition key.
        if (partitionKeys.isEmpty()) {
            partitionKeys = Collections.singletonList(configuration.getColumnName(0));
        }
        // Partition keys a, b with clustering key c give PRIMARY KEY ((a, b), c).
        String primaryKey = "(" + StringUtils.join(partitionKeys, ", ") + ")";
        if (!configuration.getClusteringKeys().isEmpty()) {
            primaryKey += ", " + StringUtils.join(configuration.getClusteringKeys(), ", ");
        }
        columns.add("PRIMARY KEY (" + primaryKey + ")");

        List<String> ddl = new ArrayList<>();
        ddl.add("CREATE TABLE " + table + " (" + StringUtils.join(columns, ", ") + ")");
        for (String index : configuration.getIndexes()) {
            ddl.add("CREATE INDEX " + table + "_" + index + "_idx ON " + table + " (" + index + ")");
        }
        return ddl;
    }

    public List<String> getDropSchemaDDL() {
        // Dropping the table drops its indexes too.
        return Collections.singletonList("DROP TABLE " + configuration.getTableName());
    }

    public String createInsert() {
        List<String> columns = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < configuration.getColumnCount(); i++) {
            String name = configuration.getColumnName(i);
            // Null fields are left out rather than written as nulls. Values must be bound only for
            // the kept columns, in column order.
            if (!getNullFields().contains(name) && !isCounter(i)) {
                columns.add(name);
                marks.add("?");
            }
        }
        return "INSERT INTO " + configuration.getTableName() + " (" + StringUtils.join(columns, ", ")
                + ") VALUES (" + StringUtils.join(marks, ", ") + ")";
    }

    public String createInsertWithTtl(int ttl) {
        // The ttl is in seconds, as CQL USING TTL takes it.
        return createInsert() + " USING TTL " + ttl;
    }

    public String createUpdate(String selection) {
        List<String> keys = configuration.getKeys();
        List<String> assignments = new ArrayList<>();
        for (int i = 0; i < configuration.getColumnCount(); i++) {
            String name = configuration.getColumnName(i);
            // Key columns cannot be assigned in a CQL UPDATE; they belong in the selection.
            if (!getNullFields().contains(name) && !keys.contains(name) && !isCounter(i)) {
                assignments.add(name + " = ?");
            }
        }
        return "UPDATE " + configuration.getTableName() + " SET " + StringUtils.join(assignments, ", ")
                + where(selection);
    }

    public String createDelete(String selection) {
        return "DELETE FROM " + configuration.getTableName() + where(selection);
    }

    public String createSelect(String selection) {
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < configuration.getColumnCount(); i++) {
            columns.add(configuration.getColumnName(i));
        }
        return "SELECT " + StringUtils.join(columns, ", ") + " FROM " + configuration.getTableName()
                + where(selection);
    }

    /**
     * Adds one to the counter column, or deducts one, in the row named by every other column.
     */
    public String createUpdateCounter(String counter, boolean deduct) {
        // Every column except the counter becomes a condition, in column order. Columns a, n, b
        // with counter n give WHERE a = ? AND b = ?.
        List<String> conditions = new ArrayList<>();
        for (int i = 0; i < configuration.getColumnCount(); i++) {
            String name = configuration.getColumnName(i);
            if (!name.equals(counter)) {
                conditions.add(name + " = ?");
            }
        }
        return "UPDATE " + configuration.getTableName() + " SET " + counter + " = " + counter
                + (deduct ? " - 1" : " + 1") + " WHERE " + StringUtils.join(conditions, " AND ");
    }

    private boolean isCounter(int index) {
        // Counter columns cannot be inserted or assigned, only incremented or decremented through
        // createUpdateCounter.
        return "counter".equals(configuration.getColumnType(index));
    }

    private static String where(String selection) {
        // A null selection means no WHERE clause, so findAll's select reads the whole table.
        return selection == null ? "" : " WHERE " + selection;
    }
}

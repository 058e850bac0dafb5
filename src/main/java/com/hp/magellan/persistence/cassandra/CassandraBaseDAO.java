/*
 * Maps an annotated entity type to one Cassandra table and runs its schema and data statements as
 * Astyanax prepared CQL queries. The constructor captures the entity type from the subclass's type
 * argument. After injection, init fetches the keyspace, builds a column configuration from the
 * entity's field annotations and creates the CQLBuilder from it, then registers the DAO with the
 * app manager. Schema methods create, recreate or drop the table at consistency ALL. Data methods
 * first wait for the table to exist, then bind values in the configuration's column order and
 * execute at QUORUM, and reads rebuild entities by setting fields found by column name.
 */
package com.hp.magellan.persistence.cassandra;

import com.hp.magellan.api.AppManagerService;
import com.hp.magellan.persistence.annotations.ClusteringKey;
import com.hp.magellan.persistence.annotations.Column;
import com.hp.magellan.persistence.annotations.Counter;
import com.hp.magellan.persistence.annotations.Index;
import com.hp.magellan.persistence.annotations.PartitionKey;
import com.hp.magellan.persistence.annotations.Persistent;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.ConsistencyLevel;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.model.Rows;
import com.netflix.astyanax.query.PreparedCqlQuery;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.Entity;
import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A subclass must extend this class directly with a concrete type argument, as in a class
 * extending CassandraBaseDAO<User>. The constructor casts the generic superclass to
 * ParameterizedType, so a raw or further-generic subclass fails there.
 */
public abstract class CassandraBaseDAO<T> {

    private static final Logger log = LoggerFactory.getLogger(CassandraBaseDAO.class);

    /**
     * Total time checkStoreStatus waits for the table, in milliseconds. With the 1000 ms sleep
     * below, the wait throws after the 121st sleep, when waited reaches 121000 and exceeds 120000.
     */
    public static final int RING_DELAY = 120000;
    public static final int WAIT_FOR_COLUMNFAMILY_AGREEMENT_SLEEP_TIME = 1000;

    @Autowired
    private KeyspaceProvider keyspaceProvider;

    @Autowired
    private AppManagerService magellanAppManager;

    private Class<T> entityClass;

    private Configuration mConfiguration;

    private CQLBuilder cqlBuilder;

    /**
     * Set only in init, so every schema and data method needs init to have run first.
     */
    private Keyspace keyspace;

    // Cache of entity fields by column name
    private Map<String, Field> mCachedFields = new ConcurrentHashMap<String, Field>();

    @SuppressWarnings("unchecked")
    public CassandraBaseDAO() {
        // getClass() is the runtime subclass, so index 0 is the entity type it passed, for example
        // User.
        this.entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * The order is required: configureColumns must fill the configuration before CQLBuilder reads
     * it, and evaluateStore runs last so the app manager sees a fully set up DAO. Any failure is
     * rethrown as PersistenceException, which makes the container's post-construct step fail.
     */
    @PostConstruct
    public void init() {
        try {
            keyspace = getKeySpaceProvider().getKeyspace();
            mConfiguration = new BeanConfiguration(entityClass);
            // The same object serves as both Configuration and Configuration.Builder, so
            // BeanConfiguration must implement both or this cast throws.
            this.configureColumns((Configuration.Builder) mConfiguration);
            this.cqlBuilder = new CQLBuilder(mConfiguration);
            getMagellanAppManager().evaluateStore(this);

        } catch (Exception e) {
            log.error("Error on init Cassandra DAO structure");
            throw new PersistenceException(e);
        }
    }

    /**
     * The table is dropped only while the app manager reports an uninstall; an ordinary shutdown
     * leaves the table and its data in place.
     */
    @PreDestroy
    protected void finish() {
        if (getMagellanAppManager().isUninstalling()) {
            log.info("Store {} is UNINSTALLING", this.getClass());
            this.destroySchema();
        }
    }

    protected AppManagerService getMagellanAppManager() {
        return magellanAppManager;
    }

    protected KeyspaceProvider getKeySpaceProvider() {
        return keyspaceProvider;
    }

    public String getTable() {
        return mConfiguration.getTableName();
    }

    protected void configureColumns(Configuration.Builder builder) {
        List<String> indices = new ArrayList<String>();
        List<String> partitionKeys = new ArrayList<String>();
        List<String> clusteringKeys = new ArrayList<String>();

        Entity annotationEntity = entityClass.getAnnotation(Entity.class);
        builder.setTableName(annotationEntity.name());

        Field[] declaredFields = entityClass.getDeclaredFields();

        for (Field field : declaredFields) {
            field.setAccessible(true);
            Annotation[] declaredAnnotations = field.getDeclaredAnnotations();

            for (Annotation annotation : declaredAnnotations) {

                // The annotation's column name is later passed to getDeclaredField in bindObject,
                // toEntity and the other readers, so each @Column name must equal its Java field
                // name or those calls throw NoSuchFieldException.
                if (annotation instanceof Column) {
                    Column annotationColumn = field.getAnnotation(Column.class);
                    builder.addColumn(annotationColumn.name(), annotationColumn.type());
                }

                if (annotation instanceof Index) {
                    Index annotationIndex = field.getAnnotation(Index.class);
                    indices.add(annotationIndex.name());
                }

                if (annotation instanceof ClusteringKey) {
                    ClusteringKey annotationClusteringKey = field.getAnnotation(ClusteringKey.class);
                    clusteringKeys.add(annotationClusteringKey.name());
                }

                if (annotation instanceof PartitionKey) {
                    PartitionKey annotationPartitionKey = field.getAnnotation(PartitionKey.class);
                    partitionKeys.add(annotationPartitionKey.name());
                }

                if (annotation instanceof Counter) {
                    Counter counterKey = field.getAnnotation(Counter.class);
                    builder.setCounter(counterKey.name());
                }

            }
        }

        // Each setter runs only when at least one name was found, so an entity without indexes or
        // keys leaves the builder's own defaults in place.
        if (indices.size() > 0) {
            builder.setIndexes(indices.toArray(new String[indices.size()]));
        }
        if (clusteringKeys.size() > 0) {
            builder.setClusteringKeys(clusteringKeys.toArray(new String[clusteringKeys.size()]));
        }
        if (partitionKeys.size() > 0) {
            builder.setPartitionKeys(partitionKeys.toArray(new String[partitionKeys.size()]));
        }
    }

    /**
     * Default hook that returns null for every column, which makes toEntity fall back to
     * CassandraUtils.columnsToValue; a subclass may override it to convert chosen columns itself.
     */
    protected Object getColumnValue(ColumnList<String> columns, String columnName) {
        return null;
    }

    /**
     * Each call binds one value to the next open placeholder, so the order of calls fixes which
     * placeholder gets which value.
     */
    protected void putColumnValues(PreparedCqlQuery<String, String> stm, Object value) {
        CassandraUtils.entityToColumn(stm, value);
    }

    /**
     * Creates the schema structure if the column family does not exist yet.
     */
    public void buildSchema() throws PersistenceException {
        try {
            // Runs the DDL only when the table is missing; an existing table is never altered,
            // even if the entity's columns have changed.
            if (!CassandraUtils.columnFamilyExists(keyspace, this.getTable())) {
                for (String cql : cqlBuilder.getSchemaDDL()) {
                    // CL_ALL requires every replica to acknowledge each DDL statement.
                    this.execCQL(ConsistencyLevel.CL_ALL, cql);
                }
                log.info("Table {} created", this.getTable());
            }
        } catch (Exception e) {
            log.error("Fail on create schema to column family " + this.getTable());
            throw new PersistenceException(e);
        }
    }

    /**
     * Drops and recreates the table structure, unless the entity is marked as persistent.
     * Creates it if it does not exist.
     */
    public void rebuildSchema() throws PersistenceException {
        try {
            List<String> ddl = new ArrayList<String>();
            // Three cases: the table exists and the entity lacks @Persistent, so it is dropped and
            // recreated and its rows are lost; the table exists and is @Persistent, so the list
            // stays empty and nothing runs; the table is missing, so it is only created.
            if (CassandraUtils.columnFamilyExists(keyspace, this.getTable())) {
                if (!isPersistent(entityClass)) {
                    ddl.addAll(cqlBuilder.getDropSchemaDDL());
                    ddl.addAll(cqlBuilder.getSchemaDDL());
                }
            } else {
                ddl.addAll(cqlBuilder.getSchemaDDL());
            }

            // Drop statements are added before create statements, so the create never meets the
            // old table.
            for (String string : ddl) {
                this.execCQL(ConsistencyLevel.CL_ALL, string);
            }
        } catch (Exception e) {
            log.error("Fail on recreate schema to column family " + this.getTable());
            throw new PersistenceException(e);
        }
    }

    /**
     * Does nothing when the table is already missing; the same statements are used by finish
     * during uninstall.
     */
    public void destroySchema() throws PersistenceException {
        try {
            if (CassandraUtils.columnFamilyExists(keyspace, this.getTable())) {
                for (String cql : cqlBuilder.getDropSchemaDDL()) {
                    this.execCQL(ConsistencyLevel.CL_ALL, cql);
                }
            }
        } catch (Exception e) {
            log.error("Fail on destroy column family " + this.getTable());
            throw new PersistenceException(e);
        }

    }

    /**
     * No TTL is passed, so insertWithTllSelection builds the plain insert.
     */
    protected void insert(T obj) throws PersistenceException {
        this.insertWithTllSelection(obj, null);
    }

    protected void insertWithTtl(T obj, Integer ttl) throws PersistenceException {
        this.insertWithTllSelection(obj, ttl);
    }

    private void insertWithTllSelection(T obj, Integer ttl) throws PersistenceException {
        // Null fields are computed per call and handed to the shared cqlBuilder, which keeps them
        // per thread, so the same list is read back by bindObject for this statement.
        try {
            // Blocks until the table exists or the wait times out.
            checkStoreStatus(this);
            List<String> nullFields = CassandraUtils.checkNullFields(obj, entityClass);
            String cql;

            if (ttl == null) {
                cql = cqlBuilder.withNullFields(nullFields).createInsert();
            } else {
                cql = cqlBuilder.withNullFields(nullFields).createInsertWithTtl(ttl);
            }
            ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
            // Consistency is fixed at QUORUM for inserts, unlike the ALL used for schema
            // statements.
            PreparedCqlQuery<String, String> stm = keyspace.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).setConsistencyLevel(consistency)
                    .withCql(cql).asPreparedStatement();
            // isUpdate is false, so partition and clustering key columns are bound along with the
            // other columns.
            bindObject(stm, obj, false);
            stm.execute();
        } catch (ConnectionException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * The statement is built from the selection text, and args fill its placeholders in the order
     * given.
     */
    protected void delete(String selection, Object... args) throws PersistenceException {
        try {
            checkStoreStatus(this);
            String cql = cqlBuilder.createDelete(selection);

            ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
            PreparedCqlQuery<String, String> stm = keyspace.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).setConsistencyLevel(consistency)
                    .withCql(cql).asPreparedStatement();
            bindArgs(stm, args);
            stm.execute();
        } catch (ConnectionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Builds the statement from the object's null fields and the selection, then binds the
     * object's non-key columns before args. The SET placeholders therefore must precede the
     * selection's placeholders in the CQL.
     */
    protected void update(T object, String selection, Object... args) throws PersistenceException {
        try {
            checkStoreStatus(this);
            List<String> nullFields = CassandraUtils.checkNullFields(object, entityClass);
            String cql = cqlBuilder.withNullFields(nullFields).createUpdate(selection);

            // For each null column, strips its ", column = ?" pair; for example "SET a = ?, b = ?,
            // c = ?" with b null becomes "SET a = ?, c = ?".
            cql = removeNullFieldsFromUpdateQuery(object, cql);

            // Execute the query
            ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
            PreparedCqlQuery<String, String> stm = keyspace.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).setConsistencyLevel(consistency)
                    .withCql(cql).asPreparedStatement();
            bindObject(stm, object, true);
            bindArgs(stm, args);
            stm.execute();
        } catch (ConnectionException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Shares mCachedFields with bindObject and toEntity, so a field is looked up by reflection
     * only the first time its column name is met.
     */
    private String removeNullFieldsFromUpdateQuery(T object, String cql) throws NoSuchFieldException, IllegalAccessException {
        String newQuery = cql;
        Field f;
        int n = mConfiguration.getColumnCount();

        for (int i = 0; i < n; ++i) {
            String columnName = mConfiguration.getColumnName(i);
            f = mCachedFields.get(columnName);
            if (f == null) {
                f = object.getClass().getDeclaredField(columnName);
                f.setAccessible(true);
                mCachedFields.put(columnName, f);
            }
            Object value = f.get(object);
            if (value == null) {
                newQuery = newQuery.replace(", " + columnName + " = ?", "");
            }
        }

        return newQuery;
    }

    /**
     * Runs as two separate QUORUM statements, delete and then insert, so a reader between them may
     * find no row, and if the insert fails the deleted row stays gone.
     */
    protected void updateBatch(T object, String selection, Object... args) throws PersistenceException {
        delete(selection, args);
        insert(object);
    }

    /**
     * A null consistency falls back to QUORUM. The lock on this DAO instance makes its execCQL
     * calls run one at a time, while the other data methods do not take it.
     */
    @Deprecated
    protected void execCQL(ConsistencyLevel consistency, String cql, Object... args) throws PersistenceException {
        try {
            if (consistency == null) {
                consistency = ConsistencyLevel.CL_QUORUM;
            }
            synchronized(this) {
                PreparedCqlQuery<String, String> stm = keyspace.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).setConsistencyLevel(consistency)
                                                               .withCql(cql).asPreparedStatement();
                this.bindArgs(stm, args);
                stm.execute();
            }
        } catch (ConnectionException | SecurityException | IllegalArgumentException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Passing false to createUpdateCounter gives the adding form of the counter statement, and
     * args fill its placeholders.
     */
    protected void updateCounter(String counter, Object... args) throws PersistenceException {
        execCQL(ConsistencyLevel.CL_QUORUM, cqlBuilder.createUpdateCounter(counter, false), args);
    }

    /**
     * Same as updateCounter, but true selects the deducting form of the statement.
     */
    protected void deductCounter(String counter, Object... args) throws PersistenceException {
        execCQL(ConsistencyLevel.CL_QUORUM, cqlBuilder.createUpdateCounter(counter, true), args);
    }

    /**
     * Unlike the other data methods, this skips checkStoreStatus, so it can run before the table
     * exists. Any failure leaves the method as a PersistenceException, so result is set when the
     * last line runs.
     */
    protected Rows<String, String> rawQuery(String cql, Object... args) throws PersistenceException {
        OperationResult<CqlResult<String, String>> result = null;
        try {
            ConsistencyLevel consistency = ConsistencyLevel.CL_QUORUM;
            PreparedCqlQuery<String, String> stm = keyspace.prepareQuery(CassandraUtils.CQL3_COMPOSITE_CF).setConsistencyLevel(consistency)
                    .withCql(cql).asPreparedStatement();
            this.bindArgs(stm, args);
            result = stm.execute();
        } catch (ConnectionException | SecurityException | IllegalArgumentException e) {
            throw new PersistenceException(e);
        }
        return result.getResult().getRows();
    }

    protected List<T> rawFindList(String cql, Object... args) throws ConnectionException, InstantiationException, IllegalAccessException,
            NoSuchFieldException, SecurityException {
        Rows<String, String> rows = this.rawQuery(cql, args);
        List<T> aux = new ArrayList<T>();
        for (Row<String, String> row : rows) {
            aux.add(toEntity(row));
        }
        return aux;
    }

    /**
     * Wraps the selection into a full SELECT through cqlBuilder, then maps each returned row with
     * toEntity.
     */
    protected List<T> findList(String selection, Object... args) throws PersistenceException {
        try {
            checkStoreStatus(this);
            return this.rawFindList(cqlBuilder.createSelect(selection), args);
        } catch (InstantiationException | IllegalAccessException | NoSuchFieldException | SecurityException | ConnectionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns the first mapped row, or null when none match; any further rows are ignored.
     */
    protected T findUnique(String selection, Object... args) {
        checkStoreStatus(this);
        List<T> aux = this.findList(selection, args);
        return aux.isEmpty() ? null : aux.get(0);
    }

    /********************************************************************************************************
     * PRIVATE IMPLEMENTATION
     ***********************************************************************************************************/
    private void bindArgs(PreparedCqlQuery<String, String> stm, Object... args) {
        // Binds args in order; a null arg is still bound as a null string, so the number of bound
        // values keeps matching the number of placeholders.
        for (Object value : args) {
            if (value != null) {
                this.putColumnValues(stm, value);
            } else {
                stm.withStringValue(null);
            }
        }
    }

    /**
     * Walks the columns in configuration order, which must match the placeholder order of the
     * statement cqlBuilder produced. A column is skipped when it is listed as null and its value
     * is null, when it is a partition or clustering key during an update (those come from args
     * instead), or when its type is counter.
     */
    private void bindObject(PreparedCqlQuery<String, String> stm, T obj, boolean isUpdate) throws NoSuchFieldException, SecurityException,
            IllegalArgumentException, IllegalAccessException {
        Field f;
        List<String> pks = mConfiguration.getPartitionKeys();
        List<String> cks = mConfiguration.getClusteringKeys();
        int n = mConfiguration.getColumnCount();

        for (int i = 0; i < n; ++i) {
            String columnName = mConfiguration.getColumnName(i);
            f = mCachedFields.get(columnName);
            if (f == null) {
                f = obj.getClass().getDeclaredField(columnName);
                f.setAccessible(true);
                mCachedFields.put(columnName, f);
            }

            Object value = f.get(obj);
            // Example: a column in the null list whose value is still null is skipped, while a
            // column not in that list is bound even if its value is null.
            if (!cqlBuilder.getNullFields().contains(columnName) || (value != null)) {
                if (!pks.contains(columnName) || !isUpdate) {
                    if (!cks.contains(columnName) || !isUpdate) {
                        if (!mConfiguration.getColumnType(i).equals("counter")) {
                            this.putColumnValues(stm, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * The entity class needs an accessible no-argument constructor for newInstance. Column names
     * are looked up in lowercase because Cassandra stores unquoted identifiers in lowercase. A
     * field keeps its default when neither getColumnValue nor columnsToValue yields a value.
     */
    private T toEntity(Row<String, String> row) throws InstantiationException, IllegalAccessException, NoSuchFieldException, SecurityException {
        T obj = (T) mConfiguration.getEntityClass().newInstance();
        ColumnList<String> columns = row.getColumns();
        Field f;
        int n = mConfiguration.getColumnCount();

        for (int i = 0; i < n; ++i) {

            String columnName = mConfiguration.getColumnName(i);

            Object value = this.getColumnValue(columns, columnName.toLowerCase());

            f = mCachedFields.get(columnName);
            if (f == null) {
                f = obj.getClass().getDeclaredField(columnName);
                f.setAccessible(true);
                mCachedFields.put(columnName, f);
            }
            if (value == null) {
                value = CassandraUtils.columnsToValue(columnName.toLowerCase(), columns, f.getType());
            }

            if (value != null) {
                f.set(obj, value);
            }
        }

        return obj;
    }

    /**
     * Collects the object's non-null column values and passes them as the arguments of the
     * configured counter's adding statement.
     */
    protected void addon(T object) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Object[] args = getArgsValues(object);
        this.updateCounter(mConfiguration.getCounter(), args);
    }

    /**
     * Same as addon, but runs the deducting form of the counter statement.
     */
    protected void deduct(T object) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        Object[] args = getArgsValues(object);
        this.deductCounter(mConfiguration.getCounter(), args);
    }

    /**
     * Returns only non-null values, in column order, so a null field shifts every later value one
     * placeholder earlier. Unlike bindObject, each call looks fields up again instead of using
     * mCachedFields.
     */
    private Object[] getArgsValues(T object) throws NoSuchFieldException, IllegalAccessException {
        List<Object> args = new ArrayList<Object>();
        for (int i = 0; i < mConfiguration.getColumnCount(); ++i) {

            String columnName = mConfiguration.getColumnName(i);
            Field declaredField = object.getClass().getDeclaredField(columnName);
            declaredField.setAccessible(true);
            Annotation[] declaredAnnotations = declaredField.getDeclaredAnnotations();

            for (Annotation annotation : declaredAnnotations) {
                if (annotation instanceof Counter) {
                }
            }

            Object value = declaredField.get(object);
            if (value != null) {
                // Text values are bound by their string form, as the counter statement's
                // placeholders take them.
                if (mConfiguration.getColumnType(i).equalsIgnoreCase("varchar") || mConfiguration.getColumnType(i).equalsIgnoreCase("text")) {
                    args.add(value.toString());
                } else {
                    args.add(value);
                }
            }

        }
        return args.toArray();
    }

    /**
     * Returns at once while uninstalling or once the store is marked deployed. Otherwise it polls
     * for the table every second and, when it appears, marks the store deployed so later calls
     * skip the check. Every failure, including the timeout, is rethrown with the table name in the
     * message.
     */
    private void checkStoreStatus(CassandraBaseDAO<?> store) {
        try {
            int waited = 0;
            while (!getMagellanAppManager().isUninstalling() && !getMagellanAppManager().isStoreDeployed(store)) {
                if (CassandraUtils.columnFamilyExists(keyspace, mConfiguration.getTableName())) {
                    getMagellanAppManager().setStoreDeployed(store);
                    break;
                } else {
                    log.info("Waiting that the column family {} be created.", store.getTable());
                    try {
                        Thread.sleep(WAIT_FOR_COLUMNFAMILY_AGREEMENT_SLEEP_TIME);
                        waited += WAIT_FOR_COLUMNFAMILY_AGREEMENT_SLEEP_TIME;
                        if (waited > RING_DELAY) {
                            throw new PersistenceException("Could not reach columnfamily agreement in " + RING_DELAY + "ms");
                        }
                    } catch (InterruptedException interrupted) {
                        log.error("Error on waiting column family creation");
                        // Stops waiting with the interrupt kept for the caller.
                        Thread.currentThread().interrupt();
                        throw new PersistenceException(interrupted);
                    }
                }
            }
        } catch (Exception e) {
            throw new PersistenceException("Fail while waiting the column family " + store.getTable() + " be created.", e);
        }
    }

    private boolean isPersistent(Class<?> entityClass) {
        return entityClass.isAnnotationPresent(Persistent.class);
    }
}

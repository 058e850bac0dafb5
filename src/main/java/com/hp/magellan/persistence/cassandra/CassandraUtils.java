/*
 * Static helpers that move values between entity fields and Cassandra through Astyanax, plus a
 * check that a table exists. columnsToValue reads a column as a chosen Java type, and
 * entityToColumn binds a Java value into a prepared CQL statement. The two use the same stored
 * forms: enums and the network types such as IpAddress are stored as strings, and Date is stored
 * as epoch milliseconds in a long column. This lets a value written by one be read back by the
 * other. checkNullFields uses reflection to list the fields of an object that are still null.
 */
package com.hp.magellan.persistence.cassandra;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.Subnet;
import com.hp.util.ip.SubnetMask;
import com.hp.util.ip.TcpUdpPort;
import com.hp.util.ip.VlanId;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.CqlResult;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.query.PreparedCqlQuery;
import com.netflix.astyanax.serializers.StringSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

/**
 * A collection of Cassandra utility methods for internal package usage.
 */
public final class CassandraUtils {

    /**
     * Used only by checkNullFields, which logs reflection errors here.
     */
    private static final Logger log = org.apache.log4j.Logger.getLogger(CassandraUtils.class);

    /**
     * Reference of the Column Family to query C* schema CF.
     */
    public static final ColumnFamily<String, String> CQL3_COMPOSITE_CF = ColumnFamily.newColumnFamily(
            "schema_columnfamilies", StringSerializer.get(), StringSerializer.get());

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CassandraUtils() {
    }

    /**
     * Verifies if a Cassandra table exists.
     *
     * @param keyspace Reference to the C* KeySpace
     * @param name     Name of the table to verify
     * @return True if table exists. False otherwise.
     * @throws ConnectionException if an error occurs communicating with C*
     */
    public static boolean columnFamilyExists(Keyspace keyspace, String name) throws ConnectionException {
        // Counts rows in the system schema table for this keyspace that match either the exact
        // name or its English-locale lowercase form. For example, "MyTable" also matches
        // "mytable", the form Cassandra stores for unquoted names.
        CqlResult<String, String> res = keyspace
                .prepareQuery(CQL3_COMPOSITE_CF)
                .withCql("select count(*) from system.schema_columnfamilies where keyspace_name=? and columnfamily_name in (?, ?)")
                .asPreparedStatement()
                .withStringValue(keyspace.getKeyspaceName())
                .withStringValue(name)
                .withStringValue(name.toLowerCase(Locale.ENGLISH))
                .execute()
                .getResult();

        Iterator<Row<String, String>> iter = res.getRows().iterator();
        // A count(*) query gives one row whose first column holds the count. If no row comes back,
        // the count is taken as 0, so the method returns false.
        long n = iter.hasNext() ? iter.next().getColumns().getColumnByIndex(0).getLongValue()
                : 0;
        return n > 0;
    }

    /**
     * Maps a C* Column to Java entity object property.
     *
     * @param columnName Name of the column
     * @param columns    Instance of Column
     * @param type       Target type of the value that is going to be pull out the column
     * @return A Java object with the mapped value of the Column
     */
    public static Object columnsToValue(String columnName, ColumnList<String> columns, Class<?> type) {
        // Every read passes null as the default, so a missing or null column gives null for every
        // supported type.
        Object value = null;
        // Each branch tests whether the target type is a supertype of the listed class, and the
        // first match wins. A field declared as Object or Serializable therefore matches this UUID
        // branch before any other.
        if (type.isAssignableFrom(UUID.class)) {
            value = columns.getUUIDValue(columnName, null);
        } else if (type.isAssignableFrom(Enum.class) || type.isEnum()) {
            String val = columns.getStringValue(columnName, null);
            if (val != null) {
                // The stored name is uppercased before lookup, so "active" resolves to the
                // constant ACTIVE. A name with no matching constant makes Enum.valueOf throw
                // IllegalArgumentException.
                value = Enum.valueOf((Class<Enum>) type, val.toUpperCase());
            }
        } else if (type.isAssignableFrom(Boolean.class)) {
            value = columns.getBooleanValue(columnName, null);
        } else if (type.isAssignableFrom(Double.class)) {
            value = columns.getDoubleValue(columnName, null);
        } else if (type.isAssignableFrom(Long.class)) {
            value = columns.getLongValue(columnName, null);
        } else if (type.isAssignableFrom(Integer.class)) {
            value = columns.getIntegerValue(columnName, null);
        } else if (type.isAssignableFrom(String.class)) {
            value = columns.getStringValue(columnName, null);
        } else if (type.isAssignableFrom(IpAddress.class)) {
            String val = columns.getStringValue(columnName, null);
            if (val != null) {
                value = IpAddress.valueOf(val);
            }
        } else if (type.isAssignableFrom(VlanId.class)) {
            String val = columns.getStringValue(columnName, null);
            if (val != null) {
                value = VlanId.valueOf(val);
            }
        } else if (type.isAssignableFrom(BigPortNumber.class)) {
            String val = columns.getStringValue(columnName, null);
            if (val != null) {
                value = BigPortNumber.valueOf(val);
            }
        } else if (type.isAssignableFrom(DataPathId.class)) {
            String val = columns.getStringValue(columnName, null);
            if (val != null) {
                value = DataPathId.valueOf(val);
            }
        } else if (type.isAssignableFrom(MacAddress.class)) {
            String val = columns.getStringValue(columnName, null);
            if (val != null) {
                value = MacAddress.valueOf(val);
            }
        } else if (type.isAssignableFrom(Subnet.class)) {
            String val = columns.getStringValue(columnName, null);
            if (val != null) {
                value = Subnet.valueOf(val);
            }
        } else if (type.isAssignableFrom(TcpUdpPort.class)) {
            String val = columns.getStringValue(columnName, null);
            if (val != null) {
                value = TcpUdpPort.valueOf(val);
            }
        } else if (type.isAssignableFrom(SubnetMask.class)) {
            String val = columns.getStringValue(columnName, null);
            if (val != null) {
                value = SubnetMask.valueOf(val);
            }
        } else if (type.isAssignableFrom(Date.class)) {
            // Dates are read as the long epoch-millisecond value that entityToColumn writes.
            Long val = columns.getLongValue(columnName, null);
            if (val != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(val);
                // This Calendar round trip gives the same instant as the stored milliseconds.
                value = calendar.getTime();
            }
        } else {
            // Any type outside the list above ends here with a PersistenceException.
            throw new PersistenceException("Unsuported mapping from ColumnList to "
                    + type.getSimpleName());
        }
        return value;
    }

    /**
     * Appends the value as the next positional bind argument of the prepared statement. Callers
     * must therefore call it once per placeholder, in the same order as the placeholders appear in
     * the CQL. The types are tested with instanceof, and the first matching branch picks the bind
     * method.
     */
    public static void entityToColumn(PreparedCqlQuery<String, String> stm, Object value)
            throws TypeNotPresentException {
        if (value instanceof String) {
            stm.withStringValue((String) value);
        } else if (value instanceof Enum) {
            // Enums are bound through toString(), which columnsToValue later uppercases and
            // resolves by constant name.
            stm.withStringValue(value.toString());
        } else if (value instanceof Integer) {
            stm.withIntegerValue((Integer) value);
        } else if (value instanceof Boolean) {
            stm.withBooleanValue((Boolean) value);
        } else if (value instanceof Double) {
            stm.withDoubleValue((Double) value);
        } else if (value instanceof Long) {
            stm.withLongValue((Long) value);
        } else if (value instanceof UUID) {
            stm.withUUIDValue((UUID) value);
        } else if (value instanceof IpAddress) {
            // Each network type is stored as its toString() text and parsed back with that type's
            // valueOf in columnsToValue.
            stm.withStringValue(value.toString());
        } else if (value instanceof VlanId) {
            stm.withStringValue(value.toString());
        } else if (value instanceof BigPortNumber) {
            stm.withStringValue(value.toString());
        } else if (value instanceof DataPathId) {
            stm.withStringValue(value.toString());
        } else if (value instanceof MacAddress) {
            stm.withStringValue(value.toString());
        } else if (value instanceof Subnet) {
            stm.withStringValue(value.toString());
        } else if (value instanceof TcpUdpPort) {
            stm.withStringValue(value.toString());
        } else if (value instanceof SubnetMask) {
            stm.withStringValue(value.toString());
        } else if (value instanceof Date) {
            // A Date is bound as epoch milliseconds, the long form that columnsToValue reads back.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            stm.withLongValue(calendar.getTimeInMillis());
        } else {
            // Types outside the supported list raise TypeNotPresentException, with the simple
            // class name in the message.
            throw new TypeNotPresentException("Unsuported mapping from " + value.getClass()
                    .getSimpleName()
                    + " to PreparedCqlQuery", null);
        }
    }

    /**
     * Checks if fields from a class are not initialized (null value)
     *
     * @param object The object to check
     * @param clazz  The class whose declared fields are checked on the object
     * @return List of the names of the not initialized fields of the object
     */
    public static List<String> checkNullFields(Object object, Class<?> clazz) {
        List<String> nullFields = new ArrayList<>();
        try {
            // Only fields declared directly on clazz are checked, so inherited fields are skipped.
            // Static fields are included, and their value does not depend on the object passed in.
            // Primitive fields are read back boxed, so they are never reported as null.
            Field fields[] = clazz.getDeclaredFields();
            for (Field field : fields) {
                // Needed so that private fields can be read.
                field.setAccessible(true);
                Object value = field.get(object);
                if (value == null) {
                    nullFields.add(field.getName());
                }
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // On a reflection error the method logs it and returns the names collected up to that
            // point, without throwing.
            log.error(e.getMessage());
        }
        return nullFields;
    }
}

/*
 * Cassandra-backed DeviceLimitDAO built on CassandraBaseDAO. It registers as the Spring repository
 * named deviceLimitDAO. Writes convert the entity to columns with CassandraUtils, and each query
 * passes a CQL condition whose ? placeholders are bound, in order, to the arguments that follow
 * it.
 */
package com.hp.magellan.devicethrottling.pktlimit;

import com.hp.magellan.persistence.cassandra.CassandraBaseDAO;
import com.hp.magellan.persistence.cassandra.CassandraUtils;
import com.hp.util.persistence.exceptions.PersistenceException;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.PreparedCqlQuery;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Repository;

@Repository("deviceLimitDAO")
public class DeviceLimitDAOImpl extends CassandraBaseDAO<DeviceLimit> implements DeviceLimitDAO {

    @Override
    protected void putColumnValues(PreparedCqlQuery<String, String> stm, Object value) {
        CassandraUtils.entityToColumn(stm, value);
    }

    @Override
    protected Object getColumnValue(ColumnList<String> columns, String columnName) {
        return null;
    }

    @Override
    public DeviceLimit create(DeviceLimit deviceLimit) throws PersistenceException {
        // Any id already on the object is replaced. The argument itself is changed and returned,
        // so callers can read the new id from the same object.
        deviceLimit.setId(UUID.randomUUID());
        super.insert(deviceLimit);
        return deviceLimit;
    }

    @Override
    public DeviceLimit update(DeviceLimit deviceLimit) throws PersistenceException {
        // Matches the row by id, so the object must already have the id that create assigned.
        super.update(deviceLimit, "id = ?", deviceLimit.getId());
        return deviceLimit;
    }

    @Override
    public void delete(UUID id) throws PersistenceException {
        super.delete("id = ?", id);
    }

    @Override
    public List<DeviceLimit> findAll() throws PersistenceException {
        // A null condition passes no filter, so the query covers the whole table.
        return super.findList(null);
    }

    @Override
    public List<DeviceLimit> findByManufacturer(String manufacturer) throws PersistenceException {
        // A single condition on one indexed column, so the query needs no ALLOW FILTERING.
        return super.findList("manufacturer = ?", manufacturer);
    }

    @Override
    public DeviceLimit findById(UUID id) throws PersistenceException {
        return super.findUnique("id = ?", id);
    }

    @Override
    public List<DeviceLimit> findByManufacturerAndFamily(String manufacturer, String family) throws
            PersistenceException {
        // Cassandra refuses to combine conditions on more than one secondary-index column unless
        // ALLOW FILTERING is given, and that makes it scan and filter rows.
        return super.findList("manufacturer = ? and family = ? ALLOW FILTERING", manufacturer, family);
    }

    @Override
    public List<DeviceLimit> findByManufacturerAndFamilyAndModel(String manufacturer, String family, String model) throws
            PersistenceException {
        return super.findList("manufacturer = ? and family = ? and model = ? ALLOW FILTERING", manufacturer, family, model);
    }
}

/*
 * Storage operations for DeviceLimit rows, each of which can throw the checked
 * PersistenceException.
 */
package com.hp.magellan.devicethrottling.pktlimit;

import com.hp.util.persistence.exceptions.PersistenceException;

import java.util.List;
import java.util.UUID;

public interface DeviceLimitDAO {

    DeviceLimit create(DeviceLimit deviceLimit) throws PersistenceException;

    DeviceLimit update(DeviceLimit deviceLimit) throws PersistenceException;

    void delete(UUID id) throws PersistenceException;

    List<DeviceLimit> findAll() throws PersistenceException;

    DeviceLimit findById(UUID id) throws PersistenceException;

    List<DeviceLimit> findByManufacturer(String manufacturer) throws PersistenceException;

    List<DeviceLimit> findByManufacturerAndFamily(String manufacturer, String family) throws PersistenceException;

    /**
     * The lookups take manufacturer and family as strings, not as the entity's enum types, and
     * return lists even when at most one match is expected.
     */
    List<DeviceLimit> findByManufacturerAndFamilyAndModel(String manufacturer, String family, String model) throws PersistenceException;
}

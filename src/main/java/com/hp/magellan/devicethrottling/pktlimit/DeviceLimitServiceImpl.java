/*
 * Keeps device limits through DeviceLimitDAO and, after each create or update, tells every
 * registered DeviceLimitListener; the read methods go straight to the DAO's finders. Listeners sit
 * in a copy-on-write set, so one added or removed during a notification does not disturb the loop
 * in progress, and a listener added twice is held once.
 */
package com.hp.magellan.devicethrottling.pktlimit;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Device limits kept through DeviceLimitDAO; each update is handed to the DeviceLimitListeners.
 */
@Component("deviceLimitService")
public class DeviceLimitServiceImpl implements DeviceLimitService {

    @Autowired
    private DeviceLimitDAO deviceLimitDAO;

    private final Set<DeviceLimitListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public DeviceLimit update(DeviceLimit deviceLimit) {
        // A limit with no id is new; DeviceLimitDAO.create gives it one.
        DeviceLimit stored = deviceLimit.getId() == null ? deviceLimitDAO.create(deviceLimit)
                : deviceLimitDAO.update(deviceLimit);
        // Listeners get the object the DAO returned, not the argument that was passed in.
        DeviceLimitEvent event = new DeviceLimitEvent(stored);
        // Listeners run one after another on the caller's thread; an exception from one skips the
        // rest and reaches the caller after the limit is already stored.
        for (DeviceLimitListener listener : listeners) {
            listener.event(event);
        }
        return stored;
    }

    @Override
    public List<DeviceLimit> getAll() {
        return deviceLimitDAO.findAll();
    }

    @Override
    public List<DeviceLimit> getByManufacturer(String manufacturer) {
        return deviceLimitDAO.findByManufacturer(manufacturer);
    }

    @Override
    public List<DeviceLimit> getByManufacturerAndFamily(String manufacturer, String family) {
        return deviceLimitDAO.findByManufacturerAndFamily(manufacturer, family);
    }

    @Override
    public List<DeviceLimit> getByManufacturerAndFamilyAndModel(String manufacturer, String family, String model) {
        return deviceLimitDAO.findByManufacturerAndFamilyAndModel(manufacturer, family, model);
    }

    @Override
    public void addListener(DeviceLimitListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(DeviceLimitListener listener) {
        listeners.remove(listener);
    }
}

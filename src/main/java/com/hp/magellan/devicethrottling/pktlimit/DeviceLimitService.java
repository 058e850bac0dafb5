/*
 * Service layer over device limits that keeps a set of listeners and offers lookups. Unlike
 * DeviceLimitDAO, its methods declare no checked exceptions. HealthMonitorableImpl calls the
 * three-part lookup as its database check.
 */
package com.hp.magellan.devicethrottling.pktlimit;

import java.util.List;

public interface DeviceLimitService {

    DeviceLimit update(DeviceLimit deviceLimit);

    List<DeviceLimit> getAll();

    List<DeviceLimit> getByManufacturer(String manufacturer);

    List<DeviceLimit> getByManufacturerAndFamily(String manufacturer, String family);

    List<DeviceLimit> getByManufacturerAndFamilyAndModel(String manufacturer, String family, String model);

    void addListener(DeviceLimitListener listener);

    void removeListener(DeviceLimitListener listener);
}

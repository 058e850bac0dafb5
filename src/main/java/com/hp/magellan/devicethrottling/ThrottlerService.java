/*
 * Registers throttling listeners and starts or stops packet-in monitoring for each switch.
 */
package com.hp.magellan.devicethrottling;

import com.hp.of.lib.dt.DataPathId;

public interface ThrottlerService {

	public void addListener(ThrottlerListener listener);

	public void removeListener(ThrottlerListener listener);

	/**
	 * ThrottlerServiceImpl turns a percentage outside 1 to 100 into 100; the one-argument form
	 * passes 100.
	 */
	public void startMonitorDevice(DataPathId dpid, Integer limitPercentage);

	public void startMonitorDevice(DataPathId dpid);

	public void stopMonitorDevice(DataPathId dpid);

}

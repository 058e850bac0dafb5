/*
 * Serializable event naming a throttled switch by dpid, by serial number, or by both.
 */
package com.hp.magellan.devicethrottling;

import com.hp.of.lib.dt.DataPathId;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.Data;

@Data
public class ThrottlerEvent implements Serializable {
	
	private static final long serialVersionUID = -4465898939289746247L;
	
	private DataPathId dpid;
	
	private String serialNumber;
	
	/**
	 * ThrottlerServiceImpl.notifyListeners treats a null dpid as serial-only and fires a copy for
	 * each monitored device with that serial number.
	 */
	@ConstructorProperties({"dpid", "serialNumber"})
	public ThrottlerEvent(DataPathId dpid, String serialNumber) {
		this.dpid = dpid;
		this.serialNumber = serialNumber;
	}
}

/*
 * Holds three configured integers (the Akka remote port, the statistics save interval and the
 * statistics expiry time) in static fields, so other code reads them through the static accessors
 * without holding this component. The component framework calls activate, and modified on each
 * later change; both re-read the map through extractConfig. Until activation runs, the accessors
 * return the compile-time defaults.
 */
package com.hp.magellan.config;

import com.hp.magellan.util.Validators;
import com.hp.sdn.misc.ConfigUtils;

import java.util.Map;

import lombok.Data;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;

@Data
@Component(metatype = true, immediate = true)
public class SystemConfig {

	private static final int DEFAULT_AKKA_PORT = 9090;
	private static final int DEFAULT_STATISTIC_INTERVAL = 1;
	/**
	 * 6 * 24 * 60 * 60 evaluates to 518400.
	 */
	private static final int DEFALT_EXPIRE_TIME_STATISTICS = 6 * 24 * 60 * 60;
	private static Integer PORT = DEFAULT_AKKA_PORT;
	private static Integer INTERVAL = DEFAULT_STATISTIC_INTERVAL;
	private static Integer EXPIRE_TIME = DEFALT_EXPIRE_TIME_STATISTICS;

	@Property(intValue = DEFAULT_AKKA_PORT, description = "Akka remote port (Requires app restart)")
	private static final String AKKA_PORT = "akka.port";

	@Property(intValue = DEFAULT_STATISTIC_INTERVAL, description = "Throttler statistic save interval in minutes")
	private static final String STATISTIC_INTERVAL = "throttler.statistic.interval";

	@Property(intValue = DEFALT_EXPIRE_TIME_STATISTICS, description = "Throttler statistic expiration time in minutes")
	private static final String EXPIRE_TIME_STATISTICS = "throttler.expiration.time";

	@Activate
	protected void activate(Map<String, Object> config) {
		extractConfig(config);
	}

	@Modified
	protected void modified(Map<String, Object> config) {
		extractConfig(config);
	}

	private void extractConfig(Map<String, Object> config) {
		// Each read applies its own validator (port range for the port, positive for the other
		// two) and passes the value currently held as the last argument, so the first call passes
		// the defaults and later calls pass the last values read.
		PORT = ConfigUtils.readInt(config, AKKA_PORT, new Validators.TcpUdpPortValidator(), PORT);
		INTERVAL = ConfigUtils.readInt(config, STATISTIC_INTERVAL, new Validators.PositiveValidator(), INTERVAL);
		EXPIRE_TIME = ConfigUtils.readInt(config, EXPIRE_TIME_STATISTICS, new Validators.PositiveValidator(),
				EXPIRE_TIME);
	}

	public static Integer port() {
		return PORT;
	}

	public static Integer interval() {
		return INTERVAL;
	}

	public static Integer expireTime() {
		return EXPIRE_TIME;
	}
}

/*
 * Receives throttler events; ThrottlerServiceImpl requires getName to be non-null and unique among
 * registered listeners.
 */
package com.hp.magellan.devicethrottling;

public interface ThrottlerListener {

	public void event(ThrottlerEvent event);

	public String getName();
}

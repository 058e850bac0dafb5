/*
 * Signals a duplicated safe subnet via SAFE_SUBNET_DUPLICATED. The String array passes straight
 * through as the varargs array, so subnet is argument 0 and label argument 1.
 */
package com.hp.magellan.exception;

import com.hp.magellan.message.MagellanBundleKey;

public class SafeSubnetDuplicatedException extends MagellanException {

	private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")
	public SafeSubnetDuplicatedException(String subnet, String label) {
    	super(MagellanBundleKey.SAFE_SUBNET_DUPLICATED, new String[]{subnet,label});
    } 
}

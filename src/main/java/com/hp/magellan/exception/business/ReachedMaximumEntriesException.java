/*
 * Signals a reached limit under REACHED_MAXIMUM_ENTRIES, with the entity name as the only message
 * argument.
 */
package com.hp.magellan.exception.business;

import com.hp.magellan.message.MagellanBundleKey;

public class ReachedMaximumEntriesException extends BusinessException {

	private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")   
    public ReachedMaximumEntriesException(String entityName) {
    	super(MagellanBundleKey.REACHED_MAXIMUM_ENTRIES, entityName);
    }	

}

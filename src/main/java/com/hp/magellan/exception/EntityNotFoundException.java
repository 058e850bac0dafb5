/*
 * Reports a failed lookup through the NOT_FOUND bundle message. The message is filled with the
 * given id, or with free arguments alongside a cause.
 */
package com.hp.magellan.exception;

import com.hp.magellan.message.MagellanBundleKey;

public class EntityNotFoundException extends MagellanException {
	private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")
    public EntityNotFoundException(String id) {
    	// The id is wrapped in an array so it becomes the message's first argument.
    	super(MagellanBundleKey.NOT_FOUND, new Object[] { id });
    }
    
    @SuppressWarnings("unused")
    public EntityNotFoundException(Throwable cause, Object ...args ) {
    	super(MagellanBundleKey.NOT_FOUND, cause, args);
    }	
}

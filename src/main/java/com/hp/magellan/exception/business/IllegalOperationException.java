/*
 * Reports a disallowed operation under ILLEGAL_OPERATION, with any arguments fed into the bundle
 * message.
 */
package com.hp.magellan.exception.business;

import com.hp.magellan.message.MagellanBundleKey;

public class IllegalOperationException extends BusinessException {
	
	private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")   
    public IllegalOperationException(Object ...args) {
    	super(MagellanBundleKey.ILLEGAL_OPERATION, args);
    }
    
    @SuppressWarnings("unused")
	public IllegalOperationException(Throwable cause, Object... args){
    	super(MagellanBundleKey.ILLEGAL_OPERATION, cause, args);
    }    
 	
}

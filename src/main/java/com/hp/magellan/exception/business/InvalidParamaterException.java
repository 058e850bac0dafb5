/*
 * Reports an invalid parameter under INVALID_PARAMETER, with any given arguments filling the
 * bundle message.
 */
package com.hp.magellan.exception.business;

import com.hp.magellan.message.MagellanBundleKey;

public class InvalidParamaterException extends BusinessException {

	private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")   
    public InvalidParamaterException(Object ...args) {
    	super(MagellanBundleKey.INVALID_PARAMETER, args);
    }
    
    @SuppressWarnings("unused")
	public InvalidParamaterException(Throwable cause, Object... args){
    	super(MagellanBundleKey.INVALID_PARAMETER, cause, args);
    }
	
}

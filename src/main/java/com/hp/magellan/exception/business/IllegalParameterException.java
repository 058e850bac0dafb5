/*
 * Reports a bad parameter under ILLEGAL_PARAMETER, with any arguments filling the bundle message.
 */
package com.hp.magellan.exception.business;

import com.hp.magellan.message.MagellanBundleKey;

public class IllegalParameterException extends BusinessException {
	
	private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")   
    public IllegalParameterException(Object ...args) {
    	super(MagellanBundleKey.ILLEGAL_PARAMETER, args);
    }
    
    @SuppressWarnings("unused")
	public IllegalParameterException(Throwable cause, Object... args){
    	super(MagellanBundleKey.ILLEGAL_PARAMETER, cause, args);
    }    
 	
}

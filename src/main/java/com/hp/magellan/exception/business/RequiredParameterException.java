/*
 * Reports a missing parameter under REQUIRED_PARAMETER, with any arguments filling the bundle
 * message.
 */
package com.hp.magellan.exception.business;

import com.hp.magellan.message.MagellanBundleKey;

public class RequiredParameterException extends BusinessException {
	
	private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")   
    public RequiredParameterException(Object ...args) {
    	super(MagellanBundleKey.REQUIRED_PARAMETER, args);
    }
    
    @SuppressWarnings("unused")
	public RequiredParameterException(Throwable cause, Object... args){
    	super(MagellanBundleKey.REQUIRED_PARAMETER, cause, args);
    }
 	
}

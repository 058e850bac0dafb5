/*
 * Reports a duplicate entity under DUPLICATED_ENTITY. The message is plain bundle text, bundle
 * text with a cause, or caller text that getMessage returns instead.
 */
package com.hp.magellan.exception.business;

import com.hp.magellan.message.MagellanBundleKey;

public class EntityDuplicatedException extends BusinessException {
	
	private static final long serialVersionUID = 1L;

    @SuppressWarnings("unused")   
    public EntityDuplicatedException(){
    	// Goes to the varargs constructor with an empty argument array.
    	super(MagellanBundleKey.DUPLICATED_ENTITY);
    }
    
    @SuppressWarnings("unused")
	public EntityDuplicatedException(Throwable throwable){
    	super(MagellanBundleKey.DUPLICATED_ENTITY, throwable);
    }

	public EntityDuplicatedException(String specificMsg) {
		super(specificMsg, MagellanBundleKey.DUPLICATED_ENTITY);
	}
}

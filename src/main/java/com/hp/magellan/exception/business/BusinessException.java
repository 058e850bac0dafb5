/*
 * Narrows MagellanException for domain errors by forwarding each of its four protected
 * constructors unchanged to the matching superclass one. Subclasses can pick key plus arguments,
 * key plus cause, or a specific message that replaces the bundle text in getMessage.
 */
package com.hp.magellan.exception.business;

import com.hp.magellan.exception.MagellanException;
import com.hp.magellan.message.MagellanBundleKey;

/**
 * Base class for the exceptions related to domain-related errors in a application context.
 */
public class BusinessException extends MagellanException{
    
	private static final long serialVersionUID = 1L;
	
	protected BusinessException(
			final MagellanBundleKey bundleKey, final Throwable cause) {
		super(bundleKey, cause);
	}
	
	/**
	 * A single Throwable argument resolves to the non-varargs cause constructor above, not to this
	 * one.
	 */
	protected BusinessException(final MagellanBundleKey bundleKey, 
			final Object... args) {
		super(bundleKey, args);
	}	
	
	protected BusinessException(final MagellanBundleKey bundleKey, 
			final Throwable cause, final Object... args) {
		super(bundleKey, cause, args);
	}

	protected BusinessException(final String specificMsg,
			final MagellanBundleKey bundleKey) {
		super(specificMsg, bundleKey);
	}

}

/*
 * Root unchecked exception that pairs a Java message with a MagellanMessage looked up by bundle
 * key. Subclasses reach it only through the protected key-based constructors; the private ones
 * take an already built message. getMessage returns either the caller's text or the bundle message
 * formatted in US English, while getLocalizedMessage formats the stored message with the
 * no-argument format.
 */
package com.hp.magellan.exception;

import com.hp.magellan.message.MagellanBundleKey;
import com.hp.magellan.message.MagellanMessage;

import java.util.Locale;

public class MagellanException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private static final Locale englishUSLocale = Locale.US; 
     
    protected MagellanMessage magellanMessage;

    private MagellanException(final String exceptionMsg,
    		final MagellanMessage message) {
    	super(exceptionMsg);
    	this.magellanMessage = message;
    }

    private MagellanException(final String msgException,
    		final MagellanMessage message, final Throwable cause) {
    	super(msgException, cause);
    	this.magellanMessage = message;
    }
    
    private MagellanException(final MagellanMessage message, final Throwable cause) {
    	// The message is formatted before super runs, so a null message fails here with a
    	// NullPointerException.
    	super(message.format(englishUSLocale), cause);
    	this.magellanMessage = message;
    }

	protected MagellanException(final String exceptionMsg,
			final MagellanBundleKey bundleKey) {
		this(exceptionMsg, MagellanMessage.get(bundleKey));
		this.magellanMessage = MagellanMessage.get(bundleKey);
	}

	protected MagellanException(final String exceptionMsg,
			final MagellanBundleKey bundleKey, final Throwable cause) {
		this(exceptionMsg, MagellanMessage.get(bundleKey), cause);
		this.magellanMessage = MagellanMessage.get(bundleKey);
	}
	
	protected MagellanException(final MagellanBundleKey bundleKey, final Throwable cause) {
		this(MagellanMessage.get(bundleKey), cause);
		this.magellanMessage = MagellanMessage.get(bundleKey);
	}

	protected MagellanException(final MagellanBundleKey bundleKey, final Object... args) {
		// Key and arguments are looked up twice: once to build the fixed US-English text for
		// getMessage, and once to keep for later formatting.
		super(MagellanMessage.get(bundleKey, args).format(englishUSLocale));
		this.magellanMessage = MagellanMessage.get(bundleKey, args);
	}
	
	protected MagellanException(final MagellanBundleKey bundleKey, final Throwable cause, final Object... args) {
		this(MagellanMessage.get(bundleKey, args), cause  );
		this.magellanMessage = MagellanMessage.get(bundleKey, args);
	}

    @Override
	public String getLocalizedMessage() {
		return this.magellanMessage.format();
	}

}

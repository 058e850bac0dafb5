/*
 * Reports internal failures under the INTERNAL_ERROR bundle key. With a text argument, getMessage
 * returns that text; with only a cause, it returns the bundle message formatted for US English.
 */
package com.hp.magellan.exception;

import com.hp.magellan.message.MagellanBundleKey;

public class InternalException extends MagellanException {
	private static final long serialVersionUID = 1L;

	public InternalException(final String exceptionMsg) {
        super(exceptionMsg, MagellanBundleKey.INTERNAL_ERROR);
    }

    public InternalException(final Throwable cause) {
        super(MagellanBundleKey.INTERNAL_ERROR, cause);
    }

    public InternalException(final String exceptionMsg, final Throwable cause) {
        super(exceptionMsg, MagellanBundleKey.INTERNAL_ERROR, cause);
    }
    
}

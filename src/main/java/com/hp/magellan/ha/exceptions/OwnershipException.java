package com.hp.magellan.ha.exceptions;

/**
 * OwnershipException is thrown when some operation that requires ownership of a particular resource is attempted
 * without success.
 *
 */

public class OwnershipException extends Exception{
    /**
     * Checked, unlike FlowServiceException, so callers must handle it.
     */
    private static final long serialVersionUID = 3714059604184019374L;

    public OwnershipException(String message){
        super(message);
    }
}

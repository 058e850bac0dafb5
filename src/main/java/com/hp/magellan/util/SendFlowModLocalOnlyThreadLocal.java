package com.hp.magellan.util;

/**
 * Maintains whether a flow mod should be 'local only' in a thread local.
 * <p>
 * Setting this wherever the flow itself is set is low impact since a thread local is used.
 */
public class SendFlowModLocalOnlyThreadLocal {
    /**
     * Each thread starts at false until set is called on it; values stay with pooled threads until
     * overwritten.
     */
    public static final ThreadLocal<Boolean> userThreadLocal = new ThreadLocal<Boolean>(){
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    public static void set(Boolean localOnly){
        userThreadLocal.set(localOnly);
    }

    public static Boolean get(){
        return userThreadLocal.get();
    }
}

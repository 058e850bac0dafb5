/*
 * Pairs a flow priority with a cookie; both are set only in the constructor and are only read
 * after that.
 */
package com.hp.magellan.flow;

public class PriorityCookie {
    private int priority;
    private long cookie;

    public PriorityCookie(int priority, long cookie){
        this.priority = priority;
        this.cookie = cookie;
    }

    public int getPriority() {
        return priority;
    }

    public long getCookie() {
        return cookie;
    }
}

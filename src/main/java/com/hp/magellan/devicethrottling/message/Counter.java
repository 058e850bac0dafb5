/*
 * Serializable message that holds one tick count, fixed at construction; for example, new
 * Counter(5) prints as Counter(tickCount=5).
 */
package com.hp.magellan.devicethrottling.message;

import java.io.Serializable;

public class Counter implements Serializable {
    
    private static final long serialVersionUID = -129066379399234247L;
    
    private long tickCount;

    public Counter(long tickCount) {
        this.tickCount = tickCount;
    }
    
    public long getTickCount() {
        return tickCount;
    }
    
    @Override
    public String toString() {
        return "Counter(tickCount=" + getTickCount() + ")";
    }
    
}

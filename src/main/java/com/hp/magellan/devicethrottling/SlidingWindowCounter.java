package com.hp.magellan.devicethrottling;

import java.io.Serializable;

/**
 * Counts into the current slot of a window of slots; reading the window sums all slots, then wipes
 * the oldest slot and makes it the current one.
 */
public final class SlidingWindowCounter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SlotBasedCounter counter;
    private final int windowLengthInSlots;
    private int headSlot;

    /**
     * windowLengthInSlots must be at least one, since getCountsThenAdvanceWindow takes the head
     * modulo it.
     */
    public SlidingWindowCounter(int windowLengthInSlots) {
        this.counter = new SlotBasedCounter(windowLengthInSlots);
        this.windowLengthInSlots = windowLengthInSlots;
        this.headSlot = 0;
    }

    public void incrementCount() {
        counter.incrementCount(headSlot);
    }

    public long getCountsThenAdvanceWindow() {
        // The sum is taken before the wipe, so the oldest slot still counts in the total. With
        // three slots and head 2, the head wraps to 0.
        long counts = counter.getCounts();
        // The slot after the head is the oldest one; it is wiped and counting goes on there.
        headSlot = (headSlot + 1) % windowLengthInSlots;
        counter.wipeSlot(headSlot);
        return counts;
    }
}

package com.hp.magellan.devicethrottling;

import java.io.Serializable;

/**
 * Fixed array of counters, one per slot; slot indexes run from 0 to numSlots - 1 and an
 * out-of-range slot throws ArrayIndexOutOfBoundsException.
 */
public final class SlotBasedCounter implements Serializable {

	private static final long serialVersionUID = 4858185737378394432L;
	private final long[] counts;
	private final int numSlots;

	/**
	 * Constructs a SlotBasedCounter with a number of slots.
	 * @param numSlots Number of slots.
	 */
    public SlotBasedCounter(int numSlots) {
		if (numSlots <= 0) {
			throw new IllegalArgumentException(
					"Number of slots must be greater than zero (you requested " + numSlots + ")");
		}
		this.numSlots = numSlots;
		counts = new long[this.numSlots];
	}

	/**
	 * Increments counter for the slot.
	 * 
	 * @param slot
	 *            Slot number.
	 */
	public void incrementCount(int slot) {
		counts[slot]++;
	}

	/**
	 * Retrieves the counter value for the given slot.
	 * @param slot Slot number.
	 * @return Counter value for slot.
	 */
	public long getCount(int slot) {
		return counts[slot];
	}

	/**
	 * Sum of all slots, e.g. slots {2, 0, 5} give 7.
	 */
	public long getCounts() {
		long result = 0;
		for (int slot = 0; slot < counts.length; slot++) {
			result += counts[slot];
		}
		return result;
	}

	public long computeTotalCount() {
		return getCounts();
	}

	/**
	 * Same as resetSlotCountToZero.
	 */
	public void wipeSlot(int slot) {
		resetSlotCountToZero(slot);
	}

	public void resetSlotCountToZero(int slot) {
		counts[slot] = 0;
	}
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.ip;

import java.io.Serializable;

public final class VlanId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;

    private VlanId(int id) {
        this.id = id;
    }

    public static VlanId valueOf(int id) {
        if (id < 0 || id > 4095) {
            throw new IllegalArgumentException("Bad VLAN id: " + id);
        }
        return new VlanId(id);
    }

    public static VlanId valueOf(String text) {
        try {
            return valueOf(Integer.parseInt(text.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("Bad VLAN id: " + text, e);
        }
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VlanId && id == ((VlanId) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}

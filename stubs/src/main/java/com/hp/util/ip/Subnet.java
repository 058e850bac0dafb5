/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.ip;

import java.io.Serializable;

public final class Subnet implements Serializable {
    private static final long serialVersionUID = 1L;

    private final IpAddress address;
    private final SubnetMask mask;

    private Subnet(IpAddress address, SubnetMask mask) {
        this.address = address;
        this.mask = mask;
    }

    /** Parses "10.0.0.0/24" or "10.0.0.0/255.255.255.0". */
    public static Subnet valueOf(String text) {
        if (text == null) {
            throw new NullPointerException("subnet text is null");
        }
        String[] parts = text.trim().split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Bad subnet: " + text);
        }
        SubnetMask mask = parts[1].matches("\\d{1,2}") ? SubnetMask.fromPrefix(Integer.parseInt(parts[1]))
                : SubnetMask.valueOf(parts[1]);
        return new Subnet(IpAddress.valueOf(parts[0]), mask);
    }

    @Override
    public String toString() {
        return address + "/" + mask.prefixLength();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Subnet && address.equals(((Subnet) o).address) && mask.equals(((Subnet) o).mask);
    }

    @Override
    public int hashCode() {
        return address.hashCode() * 31 + mask.hashCode();
    }
}

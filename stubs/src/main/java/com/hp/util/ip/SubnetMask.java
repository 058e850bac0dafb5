/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.ip;

import java.io.Serializable;

public final class SubnetMask implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int prefix;

    private SubnetMask(int prefix) {
        this.prefix = prefix;
    }

    /** Parses a dotted mask such as 255.255.255.0; its ones must be contiguous. */
    public static SubnetMask valueOf(String text) {
        byte[] b = IpAddress.valueOf(text).toByteArray();
        if (b.length != 4) {
            throw new IllegalArgumentException("Bad subnet mask: " + text);
        }
        int bits = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        int prefix = Integer.bitCount(bits);
        if (bits != fromPrefix(prefix).bits()) {
            throw new IllegalArgumentException("Bad subnet mask: " + text);
        }
        return new SubnetMask(prefix);
    }

    static SubnetMask fromPrefix(int prefix) {
        if (prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException("Bad prefix length: " + prefix);
        }
        return new SubnetMask(prefix);
    }

    int bits() {
        return prefix == 0 ? 0 : -1 << (32 - prefix);
    }

    public int prefixLength() {
        return prefix;
    }

    @Override
    public String toString() {
        int b = bits();
        return ((b >>> 24) & 0xff) + "." + ((b >>> 16) & 0xff) + "." + ((b >>> 8) & 0xff) + "." + (b & 0xff);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubnetMask && prefix == ((SubnetMask) o).prefix;
    }

    @Override
    public int hashCode() {
        return prefix;
    }
}

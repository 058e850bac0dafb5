/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.ip;

import java.io.Serializable;

public final class MacAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long value;

    private MacAddress(long value) {
        this.value = value;
    }

    public static MacAddress valueOf(String text) {
        if (text == null || !text.trim().matches("[0-9a-fA-F]{2}([:-][0-9a-fA-F]{2}){5}")) {
            throw new IllegalArgumentException("Bad MAC address: " + text);
        }
        return new MacAddress(Long.parseLong(text.trim().replaceAll("[:-]", ""), 16));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 5; i >= 0; i--) {
            sb.append(String.format("%02x", (value >> (8 * i)) & 0xff));
            if (i > 0) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && value == ((MacAddress) o).value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}

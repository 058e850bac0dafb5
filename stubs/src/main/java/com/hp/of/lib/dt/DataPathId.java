/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.dt;

import java.io.Serializable;

/** A 64-bit datapath id, printed as eight colon-separated hex bytes. */
public final class DataPathId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long value;

    private DataPathId(long value) {
        this.value = value;
    }

    public static DataPathId valueOf(long value) {
        return new DataPathId(value);
    }

    /** Parses "00:00:00:00:00:00:00:01" or sixteen hex digits. */
    public static DataPathId valueOf(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Bad datapath id: null");
        }
        String s = text.trim();
        if (!s.matches("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){7}|[0-9a-fA-F]{1,16}")) {
            throw new IllegalArgumentException("Bad datapath id: " + text);
        }
        return new DataPathId(Long.parseUnsignedLong(s.replace(":", ""), 16));
    }

    @Override
    public String toString() {
        String hex = String.format("%016x", value);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i += 2) {
            sb.append(i == 0 ? "" : ":").append(hex, i, i + 2);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataPathId && value == ((DataPathId) o).value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}

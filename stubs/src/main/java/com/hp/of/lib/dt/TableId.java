/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.of.lib.dt;

import java.io.Serializable;

public final class TableId implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The wildcard table, 0xff. */
    public static final TableId ALL = new TableId(0xff);

    private final int id;

    private TableId(int id) {
        this.id = id;
    }

    public static TableId valueOf(int id) {
        if (id < 0 || id > 0xff) {
            throw new IllegalArgumentException("Bad table id: " + id);
        }
        return new TableId(id);
    }

    public static TableId valueOf(String text) {
        try {
            return valueOf(Integer.parseInt(text.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("Bad table id: " + text, e);
        }
    }

    public int toInt() {
        return id;
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableId && id == ((TableId) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}

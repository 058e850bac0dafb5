/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.api;

import java.io.Serializable;
import java.util.Objects;

/** Typed identifier of an entity T, holding a value I. */
public final class Id<T, I> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final I value;

    private Id(I value) {
        this.value = value;
    }

    public static <T, I> Id<T, I> valueOf(I value) {
        return new Id<>(Objects.requireNonNull(value));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && value.equals(((Id<?, ?>) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.ip;

import java.io.Serializable;

/** A 32-bit unsigned port number. */
public final class BigPortNumber implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long number;

    private BigPortNumber(long number) {
        this.number = number;
    }

    public static BigPortNumber valueOf(long number) {
        if (number < 0 || number > 0xffffffffL) {
            throw new IllegalArgumentException("Bad port number: " + number);
        }
        return new BigPortNumber(number);
    }

    public static BigPortNumber valueOf(String text) {
        try {
            return valueOf(Long.parseLong(text.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("Bad port number: " + text, e);
        }
    }

    @Override
    public String toString() {
        return Long.toString(number);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BigPortNumber && number == ((BigPortNumber) o).number;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(number);
    }
}

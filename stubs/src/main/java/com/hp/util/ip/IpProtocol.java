/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.ip;

import java.io.Serializable;

public final class IpProtocol implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final IpProtocol ICMP = new IpProtocol(1);
    public static final IpProtocol TCP = new IpProtocol(6);
    public static final IpProtocol UDP = new IpProtocol(17);

    private final int number;

    private IpProtocol(int number) {
        this.number = number;
    }

    public static IpProtocol valueOf(int number) {
        if (number < 0 || number > 255) {
            throw new IllegalArgumentException("Bad IP protocol: " + number);
        }
        return new IpProtocol(number);
    }

    /** Takes a protocol number or one of the names tcp, udp, icmp. */
    public static IpProtocol valueOf(String text) {
        if (text != null) {
            for (IpProtocol p : new IpProtocol[] { ICMP, TCP, UDP }) {
                if (p.toString().equalsIgnoreCase(text.trim())) {
                    return p;
                }
            }
        }
        try {
            return valueOf(Integer.parseInt(text.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("Bad IP protocol: " + text, e);
        }
    }

    @Override
    public String toString() {
        switch (number) {
        case 1: return "ICMP";
        case 6: return "TCP";
        case 17: return "UDP";
        default: return Integer.toString(number);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpProtocol && number == ((IpProtocol) o).number;
    }

    @Override
    public int hashCode() {
        return number;
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.ip;

import java.io.Serializable;

public final class TcpUdpPort implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int port;
    private final boolean udp;

    private TcpUdpPort(int port, boolean udp) {
        this.port = port;
        this.udp = udp;
    }

    /** Parses "80/tcp" or "53/udp". */
    public static TcpUdpPort valueOf(String text) {
        if (text == null || !text.trim().matches("\\d{1,5}/(tcp|udp)")) {
            throw new IllegalArgumentException("Bad TCP/UDP port: " + text);
        }
        String[] parts = text.trim().split("/");
        int port = Integer.parseInt(parts[0]);
        if (port > 65535) {
            throw new IllegalArgumentException("Bad TCP/UDP port: " + text);
        }
        return new TcpUdpPort(port, parts[1].equals("udp"));
    }

    @Override
    public String toString() {
        return port + (udp ? "/udp" : "/tcp");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TcpUdpPort && port == ((TcpUdpPort) o).port && udp == ((TcpUdpPort) o).udp;
    }

    @Override
    public int hashCode() {
        return port * 2 + (udp ? 1 : 0);
    }
}

/* Stand-in for the host controller's API, not the host itself: only what the application calls. */
package com.hp.util.ip;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public final class IpAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final IpAddress UNDETERMINED_IPv4 = new IpAddress(new byte[4]);

    private final byte[] bytes;

    private IpAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    public static IpAddress valueOf(String text) {
        if (text == null) {
            throw new NullPointerException("address text is null");
        }
        String s = text.trim();
        if (s.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            byte[] b = new byte[4];
            String[] parts = s.split("\\.");
            for (int i = 0; i < 4; i++) {
                int v = Integer.parseInt(parts[i]);
                if (v > 255) {
                    throw new IllegalArgumentException("Bad IP address: " + text);
                }
                b[i] = (byte) v;
            }
            return new IpAddress(b);
        }
        if (s.contains(":") && s.matches("[0-9a-fA-F:.]+")) {
            try {
                return new IpAddress(InetAddress.getByName(s).getAddress());
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Bad IP address: " + text, e);
            }
        }
        throw new IllegalArgumentException("Bad IP address: " + text);
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && Arrays.equals(bytes, ((IpAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}

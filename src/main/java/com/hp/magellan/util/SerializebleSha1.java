/*
 * SHA-1 of the text's UTF-8 bytes, with each of the 20 digest bytes written as two hex digits,
 * giving 40 characters.
 */
package com.hp.magellan.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a text as lower-case hex, usable in actor names.
 */
public final class SerializebleSha1 {

    private SerializebleSha1() {
    }

    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a negative byte in its unsigned form, so -1 becomes ff, and it pads
                // 10 to 0a.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

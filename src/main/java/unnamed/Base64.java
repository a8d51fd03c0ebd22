/*
 * Converts between bytes and Base64 text using the standard 64-character alphabet. encode packs
 * each group of up to three bytes into a 24-bit number and writes four characters, padding a short
 * last group with '='. decode gathers six bits per character and writes a byte whenever eight are
 * available, stopping at the first '='. The String overload decodes and then reads the bytes as
 * UTF-8, falling back to the platform charset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/** Base64 (RFC 4648 alphabet, '=' padding) for byte[] request values and the '#'/'+' reply fields. */
public final class Base64 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        // The capacity is the exact output length, 4 characters per started group of 3 bytes; for
        // example, 5 bytes give 8 characters.
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            out.append(ALPHABET.charAt((n >> 18) & 63));
            out.append(ALPHABET.charAt((n >> 12) & 63));
            out.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
            out.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return out.toString();
    }

    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 / 4);
        int n = 0;
        int bits = 0;
        for (int i = 0; i < data.length; i++) {
            int v = ALPHABET.indexOf((char) data[i]);
            if (v < 0) {
                if (data[i] == '=') {
                    // '=' ends the input, and any bits left below 8 are dropped. For example,
                    // "QQ==" yields the single byte 0x41, leaving 4 unused bits.
                    break;
                }
                // Any other character outside the alphabet, including whitespace, rejects the
                // whole input.
                throw new IllegalArgumentException("Base64");
            }
            n = (n << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((n >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }

    public static String decode(String text) {
        byte[] data = decode(text.getBytes());
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }
}

package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * The parameters of one request: its code, session, key index, version and numbered values.
 * toQueryString writes them as c=code[&s=session]&k=key[&v=version]&index=value..., the values
 * URL-encoded from UTF-8, byte arrays as Base64, null values left out.
 */
public final class RequestBuilder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public int requestCode;
    public String sessionId;
    public int keyIndex;
    public String clientVersion;
    private Object[] params = new Object[22];

    public RequestBuilder(int requestCode) {
        this.requestCode = requestCode;
    }

    public final void setParam(int index, String value) {
        params[index] = value;
    }

    public final void setParam(int index, int value) {
        params[index] = String.valueOf(value);
    }

    public final void setParam(int index, byte[] value) {
        params[index] = value;
    }

    public final String toQueryString() {
        StringBuffer query = new StringBuffer("c=");
        query.append(requestCode);
        if (sessionId != null) {
            query.append("&s=").append(encode(sessionId));
        }
        query.append("&k=").append(keyIndex);
        if (clientVersion != null) {
            query.append("&v=").append(encode(clientVersion));
        }
        for (int i = 1; i < params.length; i++) {
            if (params[i] != null) {
                String value = (params[i] instanceof byte[]) ? Base64.encode((byte[]) params[i]) : (String) params[i];
                query.append('&').append(i).append('=').append(encode(value));
            }
        }
        return query.toString();
    }

    private static String encode(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return out.toString();
    }

    /** The flags of a request code; -1 as no code has any (0x800 short time-out, 0x400 no retry). */
    public static long flagsFor(int requestCode) {
        return -1;
    }

    /** Undoes the server's shift of each Base64 character by keyIndex places ('=' stays). */
    public static String decrypt(String text, int keyIndex) {
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            int pos = ALPHABET.indexOf(text.charAt(i));
            out.append(pos < 0 ? text.charAt(i) : ALPHABET.charAt((pos - keyIndex + 64) % 64));
        }
        return out.toString();
    }
}

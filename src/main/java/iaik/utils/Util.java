/*
 * Formats a byte array as colon-separated uppercase hex pairs; an empty array gives an empty
 * string.
 */
package iaik.utils;

/**
 * Text helpers.
 */
public final class Util {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Util() {
    }

    /**
     * Returns the bytes as hexadecimal pairs separated by colons, for example "BB:AA:99".
     */
    public static String toString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                buffer.append(':');
            }
            // The mask undoes sign extension: byte 0xBB is int -69, whose >>> 4 still has high
            // bits set, and & 0x0f keeps just B.
            buffer.append(HEX[(bytes[i] >>> 4) & 0x0f]).append(HEX[bytes[i] & 0x0f]);
        }
        return buffer.toString();
    }
}

/*
 * Stateless static helpers the ciphers use: block XOR, big-endian packing between bytes and 32-bit
 * words, one-bit left shifts, comparison without an early exit, and wiping of word arrays.
 */
package iaik.utils;

/**
 * Byte and word helpers shared by the cipher implementations. Words are big-endian: the first
 * byte of four is the top byte of the word.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Writes a[aOff + i] xor b[bOff + i] to out[outOff + i] for length bytes. out may be the same
     * array as a or b.
     */
    public static void xorBlock(byte[] a, int aOff, byte[] b, int bOff, byte[] out, int outOff,
            int length) {
        // Each out byte is written after both inputs at that index are read, so out may alias a or
        // b at the same offset.
        for (int i = 0; i < length; i++) {
            out[outOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
        }
    }

    /**
     * Writes a xor b to out over the length of a.
     */
    public static void xorBlock(byte[] a, byte[] b, byte[] out) {
        // b and out must be at least as long as a.
        xorBlock(a, 0, b, 0, out, 0, a.length);
    }

    /**
     * Packs intLength words from 4 * intLength bytes, big-endian.
     */
    public static void squashBytesToInts(byte[] in, int inOff, int[] out, int outOff,
            int intLength) {
        for (int i = 0; i < intLength; i++, inOff += 4) {
            // The first byte needs no mask because its sign bits shift out past bit 31. For
            // example, bytes 80 01 02 03 give 0x80010203, a negative int.
            out[outOff + i] = (in[inOff] << 24) | ((in[inOff + 1] & 0xff) << 16)
                    | ((in[inOff + 2] & 0xff) << 8) | (in[inOff + 3] & 0xff);
        }
    }

    /**
     * Unpacks intLength words into 4 * intLength bytes, big-endian.
     */
    public static void spreadIntsToBytes(int[] in, int inOff, byte[] out, int outOff,
            int intLength) {
        for (int i = 0; i < intLength; i++, outOff += 4) {
            int word = in[inOff + i];
            // The unsigned shifts and byte casts keep exactly 8 bits each, which undoes
            // squashBytesToInts.
            out[outOff] = (byte) (word >>> 24);
            out[outOff + 1] = (byte) (word >>> 16);
            out[outOff + 2] = (byte) (word >>> 8);
            out[outOff + 3] = (byte) word;
        }
    }

    /**
     * Returns a new array holding the input shifted left by one bit as one big-endian number; the
     * top bit falls off.
     */
    public static byte[] shiftLeft(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            // Each byte takes the top bit of the next byte as its low bit. For example, 01 80
            // becomes 03 00.
            int next = (i + 1 < in.length) ? (in[i + 1] & 0xff) >>> 7 : 0;
            out[i] = (byte) ((in[i] << 1) | next);
        }
        return out;
    }

    /**
     * Compares length bytes in time that does not depend on where they differ.
     */
    public static boolean secureEqualsBlock(byte[] a, int aOff, byte[] b, int bOff, int length) {
        int diff = 0;
        for (int i = 0; i < length; i++) {
            // All differences are ORed and the decision comes only at the end, so every byte is
            // read; length 0 returns true.
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0;
    }

    /**
     * Overwrites every word with zero.
     */
    public static void zeroBlock(int[] block) {
        for (int i = 0; i < block.length; i++) {
            block[i] = 0;
        }
    }
}

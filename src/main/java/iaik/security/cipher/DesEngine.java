/*
 * Implements single DES on a block held as two ints, for TripleDesCipher to chain. init turns an
 * 8-byte key into 16 rounds of eight 6-bit subkey groups stored in schedule. reset then copies
 * these into roundKeys, forward or reversed depending on mode. processBlock runs the Feistel
 * rounds using the SP tables. All lookup tables are built once in the static initializer from the
 * standard tables through the generic permute, so the per-block work is only table lookups and
 * shifts.
 */
package iaik.security.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Single-DES block engine (FIPS 46-3) in ECB form, driven by TripleDesCipher.
 * <p>
 * A 64-bit block is held in two ints: word 0 carries bits 1..32 (bit 1 is the most significant bit
 * of the word) and word 1 carries bits 33..64. The initial permutation and its inverse are not part
 * of {@link #processBlock}; callers apply {@link #initialPermutation} once before and
 * {@link #finalPermutation} once after a sequence of engine passes, since between two chained DES
 * operations the two permutations cancel out.
 */
final class DesEngine {

    /** Initial permutation IP: output bit i is input bit IP[i - 1]. */
    private static final byte[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7
    };

    /** Permutation P applied to the 32-bit S-box output. */
    private static final byte[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25
    };

    /** The eight S-boxes, each as four rows of sixteen entries. */
    private static final byte[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 }
    };

    /** Permuted choice 1: selects the 56 key bits (dropping the parity bits) into C0:D0. */
    private static final byte[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4
    };

    /** Permuted choice 2: selects the 48 subkey bits from the 56-bit Cn:Dn. */
    private static final byte[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4,
        26, 8, 16, 7, 27, 20, 13, 2, 41, 52, 31, 37, 47, 55, 30, 40,
        51, 45, 33, 48, 44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32
    };

    /** Left rotations of C and D before each of the 16 rounds. */
    private static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    /**
     * S-box j combined with P: SP[j][v] is P applied to the 4-bit output of S-box j for the 6-bit
     * input v, placed at its position in the 32-bit word. The round function is the XOR of the
     * eight lookups.
     */
    private static final int[][] SP = new int[8][64];

    /**
     * Byte-wise lookup tables for IP and IP^-1: entry [i][b] is the permuted contribution of input
     * byte i (0 = most significant) having the value b.
     */
    private static final long[][] IP_TABLE;
    /**
     * Same layout as IP_TABLE, built from the inverse permutation fp.
     */
    private static final long[][] FP_TABLE;

    static {
        for (int j = 0; j < 8; j++) {
            for (int v = 0; v < 64; v++) {
                // The row comes from the outer bits (1 and 6) of the 6-bit input and the column
                // from the middle four. For example, v = 35 (100011) gives row 3, column 1.
                int row = ((v >>> 4) & 2) | (v & 1);
                int col = (v >>> 1) & 0xf;
                // Places S-box j's 4-bit output at bits 4j+1..4j+4 of a 32-bit value numbered from
                // the top, so P finds each output bit where the standard numbering puts it.
                long s = (long) S[j][row * 16 + col] << (28 - 4 * j);
                SP[j][v] = (int) permute(s, 32, P);
            }
        }

        // IP^-1 is the inverse of IP: if IP moves bit IP[i] to position i + 1, FP moves it back.
        byte[] fp = new byte[64];
        for (int i = 0; i < 64; i++) {
            fp[IP[i] - 1] = (byte) (i + 1);
        }
        IP_TABLE = byteTables(IP);
        FP_TABLE = byteTables(fp);
    }

    /**
     * Subkeys in encryption order, computed by init: round r uses the eight 6-bit groups at
     * indices 8r..8r+7, group j being XORed into the input of S-box j.
     */
    private final int[] schedule = new int[128];

    /** The subkeys in the order processBlock uses them, arranged by reset. */
    private final int[] roundKeys = new int[128];

    /** 1 for encryption, 2 for decryption. */
    private int mode;

    /**
     * Computes the key schedule and arranges it for the given direction.
     *
     * @param mode 1 to encrypt, 2 to decrypt
     * @param key a key whose encoding is exactly 8 bytes; the parity bits are ignored
     * @param params not used by this ECB engine
     * @param random not used by this ECB engine
     * @throws InvalidKeyException if the encoded key is not 8 bytes long
     */
    void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException {
        // The direction is checked before the key, so a bad mode raises IllegalArgumentException
        // even when the key is also bad.
        if ((mode != 1) && (mode != 2)) {
            throw new IllegalArgumentException("Mode must be 1 (encrypt) or 2 (decrypt)!");
        }
        byte[] keyBytes = key.getEncoded();
        // Exactly 8 bytes are taken, so a 16- or 24-byte key is refused here.
        if ((keyBytes == null) || (keyBytes.length != 8)) {
            throw new InvalidKeyException("DES key must be 8 bytes long!");
        }

        // Packs the key big-endian, so key bit 1 is the top bit of k, matching the bit numbering
        // of permute.
        long k = 0;
        for (int i = 0; i < 8; i++) {
            k = (k << 8) | (keyBytes[i] & 0xff);
        }
        // PC1 yields 56 bits: C0 in the top 28 bits of the result, D0 in the low 28.
        long cd = permute(k, 64, PC1);
        int c = (int) (cd >>> 28) & 0x0fffffff;
        int d = (int) cd & 0x0fffffff;
        for (int r = 0; r < 16; r++) {
            int n = SHIFTS[r];
            // A 28-bit left rotation by n; the mask drops the bits pushed above bit 27. For
            // example, c = 0x8000001 rotated by 1 gives 0x0000003.
            c = ((c << n) | (c >>> (28 - n))) & 0x0fffffff;
            d = ((d << n) | (d >>> (28 - n))) & 0x0fffffff;
            // C and D are joined again as a 56-bit value, C on top, and PC2 picks 48 bits from it.
            long subkey = permute(((long) c << 28) | d, 56, PC2);
            for (int j = 0; j < 8; j++) {
                // Splits the 48-bit subkey into eight 6-bit groups from the top: group j is the
                // bits from shift 42-6j to 47-6j, for S-box j.
                schedule[8 * r + j] = (int) (subkey >>> (42 - 6 * j)) & 0x3f;
            }
        }

        // mode must be stored before reset, because reset reads it to order the round keys.
        this.mode = mode;
        reset();
    }

    /**
     * Copies the schedule computed by init into the round key array, in round order for
     * encryption and in reverse round order for decryption.
     */
    void reset() {
        for (int r = 0; r < 16; r++) {
            // Decryption uses the same subkeys in reverse: round 0 gets the groups of round 15,
            // and round 15 those of round 0.
            int from = (mode == 2) ? 15 - r : r;
            // Each round's eight groups are copied together, so their order within a round is
            // kept.
            System.arraycopy(schedule, 8 * from, roundKeys, 8 * r, 8);
        }
    }

    /**
     * Runs the 16 rounds on block[0] (L0) and block[1] (R0), leaving R16 in block[0] and L16 in
     * block[1], which is the pre-output that DES feeds into IP^-1. No initial or final permutation
     * is applied, and any further words of the array are left untouched.
     */
    void processBlock(int[] block) {
        // The halves stay in locals for all 16 rounds and are written back once at the end.
        int l = block[0];
        int r = block[1];
        int[] k = roundKeys;
        // Steps through one round's eight key groups at a time: 16 rounds of 8 groups is 128.
        for (int i = 0; i < 128; i += 8) {
            // E selects the six-bit windows of R that start at bits 32, 4, 8, ..., 28; rotating R
            // right by 27 - 4j brings window j to the low six bits.
            int f = SP[0][(((r >>> 27) | (r << 5)) & 0x3f) ^ k[i]]
                    ^ SP[1][((r >>> 23) & 0x3f) ^ k[i + 1]]
                    ^ SP[2][((r >>> 19) & 0x3f) ^ k[i + 2]]
                    ^ SP[3][((r >>> 15) & 0x3f) ^ k[i + 3]]
                    ^ SP[4][((r >>> 11) & 0x3f) ^ k[i + 4]]
                    ^ SP[5][((r >>> 7) & 0x3f) ^ k[i + 5]]
                    ^ SP[6][((r >>> 3) & 0x3f) ^ k[i + 6]]
                    ^ SP[7][(((r << 1) | (r >>> 31)) & 0x3f) ^ k[i + 7]];
            // Feistel step: the new R is L xor f(R, K), and the new L is the old R.
            int t = l ^ f;
            l = r;
            r = t;
        }
        // Writing R16 first and L16 second undoes the swap of the last round, which DES requires
        // before IP^-1.
        block[0] = r;
        block[1] = l;
    }

    /** Applies the initial permutation IP to block[0]:block[1] in place. */
    static void initialPermutation(int[] block) {
        apply(IP_TABLE, block);
    }

    /** Applies the final permutation IP^-1 to block[0]:block[1] in place. */
    static void finalPermutation(int[] block) {
        apply(FP_TABLE, block);
    }

    private static void apply(long[][] tables, int[] block) {
        // Joins the two words into one 64-bit value; the mask keeps block[1]'s sign bit from
        // filling the top half.
        long in = ((long) block[0] << 32) | (block[1] & 0xffffffffL);
        long out = 0;
        for (int i = 0; i < 8; i++) {
            // Each input byte affects its own set of output bits, so ORing the eight per-byte
            // entries gives the fully permuted value.
            out |= tables[i][(int) (in >>> (56 - 8 * i)) & 0xff];
        }
        block[0] = (int) (out >>> 32);
        block[1] = (int) out;
    }

    /**
     * Builds the per-byte lookup tables for a 64-bit permutation.
     */
    private static long[][] byteTables(byte[] table) {
        // Precomputes through the slow permute, so apply needs eight lookups instead of 64
        // single-bit moves.
        long[][] tables = new long[8][256];
        for (int i = 0; i < 8; i++) {
            for (int b = 0; b < 256; b++) {
                tables[i][b] = permute((long) b << (56 - 8 * i), 64, table);
            }
        }
        return tables;
    }

    /**
     * Bit permutation in the numbering of the standard: bits are numbered from 1 at the most
     * significant end of an inBits-wide value, and output bit i (of table.length bits, returned
     * right-aligned) is input bit table[i - 1].
     */
    private static long permute(long in, int inBits, byte[] table) {
        int n = table.length;
        long out = 0;
        for (int i = 0; i < n; i++) {
            // Bit number table[i] counts from 1 at the top, so it sits at shift inBits - table[i];
            // with inBits 64, bit 1 is at shift 63.
            long bit = (in >>> (inBits - table[i])) & 1;
            // Output bit i+1 lands at shift n-1-i, so output bit 1 is the top bit of the
            // right-aligned n-bit result.
            out |= bit << (n - 1 - i);
        }
        return out;
    }
}

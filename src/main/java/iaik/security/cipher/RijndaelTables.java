/*
 * Computes the AES S-box and the combined round tables once, when the class loads. It then serves
 * them, along with the key schedule, to the Rijndael engines. The static block builds power and
 * log tables over the generator 3 and derives the S-box from field inverses plus the affine map.
 * From the S-box it fills the encryption and decryption tables. computeRoundKeys expands a key for
 * either block size. For decryption it reuses the decryption tables to apply InvMixColumns to the
 * inner round keys.
 */
package iaik.security.cipher;

import java.security.InvalidKeyException;

/**
 * Lookup tables and key schedule shared by the Rijndael block ciphers.
 * <p>
 * A state word is one column of the block, big-endian, with row 0 in the top byte. The round
 * tables combine SubBytes (or InvSubBytes) with MixColumns (or InvMixColumns): table j maps the
 * row j byte of a column to that byte's contribution to the whole output column, so a round
 * output word is the xor of four lookups and a round key word. The final tables hold only the
 * substituted byte, already moved to its row. All tables are computed once from GF(2^8)
 * arithmetic as described in FIPS-197.
 */
final class RijndaelTables {

    /**
     * The S-box: multiplicative inverse in GF(2^8) followed by the affine map.
     */
    private static final int[] sBox = new int[256];
    /**
     * The inverse S-box.
     */
    private static final int[] sBoxInv = new int[256];

    /**
     * Encryption round table 0: entry x is the column (2*S[x], S[x], S[x], 3*S[x]) for rows 0..3.
     */
    static final int[] encryptRound0 = new int[256];
    /**
     * Encryption round table 1: encryptRound0 rotated right by 8 bits.
     */
    static final int[] encryptRound1 = new int[256];
    /**
     * Encryption round table 2: encryptRound0 rotated right by 16 bits.
     */
    static final int[] encryptRound2 = new int[256];
    /**
     * Encryption round table 3: encryptRound0 rotated right by 24 bits.
     */
    static final int[] encryptRound3 = new int[256];

    /**
     * Encryption final round table 0: S[x] in the row 0 byte, the other bytes zero.
     */
    static final int[] encryptFinal0 = new int[256];
    /**
     * Encryption final round table 1: S[x] in the row 1 byte, the other bytes zero.
     */
    static final int[] encryptFinal1 = new int[256];
    /**
     * Encryption final round table 2: S[x] in the row 2 byte, the other bytes zero.
     */
    static final int[] encryptFinal2 = new int[256];
    /**
     * Encryption final round table 3: S[x] in the row 3 byte, the other bytes zero.
     */
    static final int[] encryptFinal3 = new int[256];

    /**
     * Decryption round table 0: entry x is the column (0e*Si[x], 09*Si[x], 0d*Si[x], 0b*Si[x]).
     */
    static final int[] decryptRound0 = new int[256];
    /**
     * Decryption round table 1: decryptRound0 rotated right by 8 bits.
     */
    static final int[] decryptRound1 = new int[256];
    /**
     * Decryption round table 2: decryptRound0 rotated right by 16 bits.
     */
    static final int[] decryptRound2 = new int[256];
    /**
     * Decryption round table 3: decryptRound0 rotated right by 24 bits.
     */
    static final int[] decryptRound3 = new int[256];

    /**
     * Decryption final round table 0: Si[x] in the row 0 byte, the other bytes zero.
     */
    static final int[] decryptFinal0 = new int[256];
    /**
     * Decryption final round table 1: Si[x] in the row 1 byte, the other bytes zero.
     */
    static final int[] decryptFinal1 = new int[256];
    /**
     * Decryption final round table 2: Si[x] in the row 2 byte, the other bytes zero.
     */
    static final int[] decryptFinal2 = new int[256];
    /**
     * Decryption final round table 3: Si[x] in the row 3 byte, the other bytes zero.
     */
    static final int[] decryptFinal3 = new int[256];

    static {
        // Powers of the generator 3 and their logarithms. exp is doubled in length so that
        // exp[log a + log b] needs no reduction mod 255.
        int[] exp = new int[510];
        // log[0] is never set and stays 0, so the cases x = 0 and si = 0 are handled separately
        // below.
        int[] log = new int[256];
        int p = 1;
        for (int i = 0; i < 255; i++) {
            exp[i] = p;
            exp[i + 255] = p;
            log[p] = i;
            // p ^ 2p is 3p in GF(2^8), so p runs 1, 3, 5, 15, 17, and so on.
            p ^= xtime(p); // p * 3
        }

        for (int x = 0; x < 256; x++) {
            // The inverse is exp[255 - log x], because x * exp[255 - log x] = exp[255] = 1; 0 maps
            // to 0 by convention.
            int b = (x == 0) ? 0 : exp[255 - log[x]];
            // affine map: b ^ rotl(b,1) ^ rotl(b,2) ^ rotl(b,3) ^ rotl(b,4) ^ 0x63
            int r = b ^ (b << 1) ^ (b << 2) ^ (b << 3) ^ (b << 4);
            int s = (r ^ (r >>> 8) ^ 0x63) & 0xff;
            sBox[x] = s;
            // Filling the inverse alongside sBox works because sBox is a permutation of 0..255.
            sBoxInv[s] = x;
        }

        for (int x = 0; x < 256; x++) {
            int s = sBox[x];
            int s2 = xtime(s);
            // The column is (2s, s, s, 3s) from the top byte down; s2 ^ s is 3s.
            int e = s2 << 24 | s << 16 | s << 8 | (s2 ^ s);
            encryptRound0[x] = e;
            // Rotating moves each coefficient down one row. Table j then serves an input byte in
            // row j; for example, table 1 gives (3s, 2s, s, s).
            encryptRound1[x] = (e >>> 8) | (e << 24);
            encryptRound2[x] = (e >>> 16) | (e << 16);
            encryptRound3[x] = (e >>> 24) | (e << 8);
            encryptFinal0[x] = s << 24;
            encryptFinal1[x] = s << 16;
            encryptFinal2[x] = s << 8;
            encryptFinal3[x] = s;

            int si = sBoxInv[x];
            int d;
            // si is 0 for exactly one x. All its products are 0, and log has no entry for 0.
            if (si == 0) {
                d = 0;
            } else {
                int l = log[si];
                // Each product is exp[log si + log c]. The index is at most 254 + 254, which stays
                // within the doubled exp table.
                d = exp[l + log[0x0e]] << 24 | exp[l + log[0x09]] << 16
                    | exp[l + log[0x0d]] << 8 | exp[l + log[0x0b]];
            }
            decryptRound0[x] = d;
            decryptRound1[x] = (d >>> 8) | (d << 24);
            decryptRound2[x] = (d >>> 16) | (d << 16);
            decryptRound3[x] = (d >>> 24) | (d << 8);
            decryptFinal0[x] = si << 24;
            decryptFinal1[x] = si << 16;
            decryptFinal2[x] = si << 8;
            decryptFinal3[x] = si;
        }
    }

    private RijndaelTables() {
        // no instances
    }

    /**
     * Multiplies a byte by 2 in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1.
     */
    private static int xtime(int b) {
        b <<= 1;
        // 0x11b is the reduction polynomial; the xor clears bit 8 and reduces the result. For
        // example, xtime(0x80) = 0x100 ^ 0x11b = 0x1b.
        return ((b & 0x100) != 0) ? (b ^ 0x11b) : b;
    }

    /**
     * Applies S[] to each byte of a word.
     */
    private static int subWord(int w) {
        // Used by the key schedule; w >>> 24 needs no mask.
        return sBox[w >>> 24] << 24 | sBox[(w >>> 16) & 0xff] << 16
            | sBox[(w >>> 8) & 0xff] << 8 | sBox[w & 0xff];
    }

    /**
     * Applies InvMixColumns to one column. The decryption round tables include InvSubBytes, so
     * each byte is first passed through S[] to cancel it.
     */
    private static int invMixColumn(int w) {
        // decryptRoundj[sBox[b]] is the InvMixColumns column contribution of byte b, so four
        // lookups give InvMixColumn(w) without any field arithmetic here.
        return decryptRound0[sBox[w >>> 24]] ^ decryptRound1[sBox[(w >>> 16) & 0xff]]
            ^ decryptRound2[sBox[(w >>> 8) & 0xff]] ^ decryptRound3[sBox[w & 0xff]];
    }

    /**
     * Expands a Rijndael key into round keys.
     * <p>
     * With Nb = blockBytes/4 and Nk = key.length/4 there are Nr = max(Nb, Nk) + 6 rounds and
     * Nb*(Nr+1) key words; round key r occupies words r*Nb to r*Nb+Nb-1. For mode 2 (decryption)
     * the keys of the equivalent inverse cipher are produced: round keys 1 to Nr-1 are passed
     * through InvMixColumns, but every round key stays at the same position, so a decryptor reads
     * round Nr first and round 0 last. Any other mode gives the encryption keys.
     *
     * @param mode 1 for encryption, 2 for decryption
     * @param key the key, 16, 24 or 32 bytes
     * @param roundKeys an array to reuse if it has the right length, or null
     * @param blockBytes the block size in bytes, 16 or 32
     * @return the round keys, in roundKeys if it was reused or else in a new array
     * @throws InvalidKeyException if key is null or has an unsupported length
     */
    static int[] computeRoundKeys(int mode, byte[] key, int[] roundKeys, int blockBytes)
            throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("Key must not be null!");
        }
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            throw new InvalidKeyException("Key must be 16, 24 or 32 bytes long!");
        }
        // With nb 4 (AES), a 16-byte key gives nr 10 and 44 words, 24 bytes give 12 and 52, and 32
        // bytes give 14 and 60. A 32-byte block gives nr 14 and 120 words for any of these key
        // lengths.
        int nb = blockBytes / 4;
        int nk = key.length / 4;
        int nr = Math.max(nb, nk) + 6;
        int total = nb * (nr + 1);

        int[] w = roundKeys;
        // An array of the wrong length is wiped and replaced, while one of the right length is
        // overwritten in place; the caller must use the returned array.
        if (w == null || w.length != total) {
            if (w != null) {
                // the old keys are dropped, so do not leave them behind
                for (int i = 0; i < w.length; i++) {
                    w[i] = 0;
                }
            }
            w = new int[total];
        }

        for (int i = 0, j = 0; i < nk; i++, j += 4) {
            // Puts the key bytes into words big-endian; the top byte needs no mask, because << 24
            // drops its sign extension.
            w[i] = key[j] << 24 | (key[j + 1] & 0xff) << 16
                | (key[j + 2] & 0xff) << 8 | (key[j + 3] & 0xff);
        }
        // rcon starts at 1 and is doubled in GF(2^8) on each use: 1, 2, 4, ..., 0x80, then 0x1b.
        int rcon = 1;
        for (int i = nk; i < total; i++) {
            int temp = w[i - 1];
            // pos is the word's index within its group of Nk words in the schedule.
            int pos = i % nk;
            if (pos == 0) {
                // RotWord, SubWord, then Rcon in the top byte
                temp = subWord((temp << 8) | (temp >>> 24)) ^ (rcon << 24);
                rcon = xtime(rcon);
            } else if (nk > 6 && pos == 4) {
                temp = subWord(temp);
            }
            // Each word is the word nk places back xored with temp; for example, with nk 4, w[5] =
            // w[1] ^ w[4].
            w[i] = w[i - nk] ^ temp;
        }

        if (mode == 2) {
            // Skips round 0 (words 0..nb-1) and round Nr (words from nr*nb on), because the
            // inverse cipher adds these without InvMixColumns.
            for (int i = nb, end = nr * nb; i < end; i++) {
                w[i] = invMixColumn(w[i]);
            }
        }
        return w;
    }
}

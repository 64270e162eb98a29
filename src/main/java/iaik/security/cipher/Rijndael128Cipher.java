/*
 * Implements AES on the four-word state of BlockCipherBase using the shared T-tables. expandKey
 * hands the work to RijndaelTables.computeRoundKeys with a 16-byte block, which lays out the round
 * keys so that encryptBlock reads them forward and decryptBlock reads the same positions backward.
 * Each middle round is four table lookups per column xored with a round key word. The last round
 * uses the final tables, which leave out MixColumns.
 */
package iaik.security.cipher;

import static iaik.security.cipher.RijndaelTables.*;

import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;

/**
 * Rijndael with a 128-bit block (AES), over the tables of RijndaelTables.
 * Keys of 16, 24 or 32 bytes give 10, 12 or 14 rounds; the middle rounds run in a loop.
 */
final class Rijndael128Cipher extends BlockCipherBase {


    /**
     * Round keys of 4 words each: round key r sits at indices 4r..4r+3, so there are 44, 52 or 60
     * words for 10, 12 or 14 rounds, and the round count is roundKeys.length/4 - 1. The array is
     * null until expandKey runs and again after clear.
     */
    private int[] roundKeys;

    /**
     * BlockCipherBase.newInstance calls this no-argument constructor reflectively.
     */
    Rijndael128Cipher() {
        // Size code 0 selects a 16-byte block and a four-word state.
        super("AES", 0);
    }


    /**
     * Rebuilds roundKeys for the given mode. It must run before encryptBlock or decryptBlock,
     * because they index the array without a null check.
     */
    protected void expandKey(int mode, byte[] key) throws InvalidKeyException {
        // Passes the existing array, so a rekey with a key of the same length overwrites it in
        // place; a key of another length yields a new array, and the old one is zeroed first.
        roundKeys = RijndaelTables.computeRoundKeys(mode, key, roundKeys, 16);
    }


    /**
     * Encrypts the four words in state in place. Each output word i takes its four bytes from
     * words i, i+1, i+2 and i+3 (mod 4), which are the row shifts of a 128-bit block. The top
     * byte needs no mask because >>>24 already yields 0..255. The last round uses the encryptFinal
     * tables instead of the round tables.
     */
    protected void encryptBlock() {

      int t0,t1,t2,t3;
      int s0,s1,s2,s3;
      // round key r starts at 4r, so the last round key starts at length - 4
      int last = roundKeys.length - 4;
      // k walks the round keys in order, four words per round. With a 16-byte key, roundKeys has
      // 44 words and last is 40. The loop then runs for k = 4, 8, ..., 36, which is nine middle
      // rounds, and the final round is the tenth.
      int k = 0;

      // input xor round-key 0
      s0 = state[0] ^ roundKeys[k++];
      s1 = state[1] ^ roundKeys[k++];
      s2 = state[2] ^ roundKeys[k++];
      s3 = state[3] ^ roundKeys[k++];

      // round-keys 1 to Nr-1, one round per iteration
      while (k < last) {
        // Column 0 of the next state takes its row bytes from s0, s1, s2 and s3 in turn, which is
        // ShiftRows folded into the lookups.
        t0 =
          encryptRound0[s0>>>24] ^ encryptRound1[(s1>>>16)&0xff] ^
          encryptRound2[(s2>>>8)&0xff] ^ encryptRound3[s3&0xff] ^ roundKeys[k++];

        t1 =
          encryptRound0[s1>>>24] ^ encryptRound1[(s2>>>16)&0xff] ^
          encryptRound2[(s3>>>8)&0xff] ^ encryptRound3[s0&0xff] ^ roundKeys[k++];

        t2 =
          encryptRound0[s2>>>24] ^ encryptRound1[(s3>>>16)&0xff] ^
          encryptRound2[(s0>>>8)&0xff] ^ encryptRound3[s1&0xff] ^ roundKeys[k++];

        t3 =
          encryptRound0[s3>>>24] ^ encryptRound1[(s0>>>16)&0xff] ^
          encryptRound2[(s1>>>8)&0xff] ^ encryptRound3[s2&0xff] ^ roundKeys[k++];

        // The t values hold the new columns until all four are computed, because each of them
        // reads all of s0..s3.
        s0 = t0;
        s1 = t1;
        s2 = t2;
        s3 = t3;
      }

      // round-key Nr: final state transformation, k == last here
      state[0] = encryptFinal0[s0>>>24] ^ encryptFinal1[(s1>>>16)&0xff] ^
        encryptFinal2[(s2>>> 8)&0xff] ^ encryptFinal3[(s3)&0xff] ^ roundKeys[k++];
      state[1] = encryptFinal0[s1>>>24] ^ encryptFinal1[(s2>>>16)&0xff] ^
        encryptFinal2[(s3>>> 8)&0xff] ^ encryptFinal3[(s0)&0xff] ^ roundKeys[k++];
      state[2] = encryptFinal0[s2>>>24] ^ encryptFinal1[(s3>>>16)&0xff] ^
        encryptFinal2[(s0>>> 8)&0xff] ^ encryptFinal3[(s1)&0xff] ^ roundKeys[k++];
      // The last word uses k without incrementing it, so k ends at roundKeys.length - 1.
      state[3] = encryptFinal0[s3>>>24] ^ encryptFinal1[(s0>>>16)&0xff] ^
        encryptFinal2[(s1>>> 8)&0xff] ^ encryptFinal3[(s2)&0xff] ^ roundKeys[k];

    }


    /**
     * Decrypts state in place, reading round keys from Nr down to 0 (decryption mode keys from
     * expandKey). Each output word i takes bytes from words i, i-1, i-2 and i-3 (mod 4), the
     * inverse of the encryption shifts.
     */
    protected void decryptBlock() {

      int t0,t1,t2,t3;
      int s0,s1,s2,s3;
      // input xor round-key Nr, which starts at length - 4
      int k = roundKeys.length - 4;

      // Decryption keys from computeRoundKeys mode 2 sit where the encryption keys would, so
      // decryption starts at round key Nr.
      s0 = state[0] ^ roundKeys[k];
      s1 = state[1] ^ roundKeys[k + 1];
      s2 = state[2] ^ roundKeys[k + 2];
      s3 = state[3] ^ roundKeys[k + 3];

      // round-keys Nr-1 down to 1, one round per iteration; the loop exits with k == 0
      for (k -= 4; k > 0; k -= 4) {
        // Column 0 takes its rows from s0, s3, s2 and s1: InvShiftRows folded into the lookups,
        // mirroring the encryption order.
        t0 =
          decryptRound0[s0>>>24] ^ decryptRound1[(s3>>>16)&0xff] ^
          decryptRound2[(s2>>>8)&0xff] ^ decryptRound3[s1&0xff] ^ roundKeys[k];

        t1 =
          decryptRound0[s1>>>24] ^ decryptRound1[(s0>>>16)&0xff] ^
          decryptRound2[(s3>>>8)&0xff] ^ decryptRound3[s2&0xff] ^ roundKeys[k + 1];

        t2 =
          decryptRound0[s2>>>24] ^ decryptRound1[(s1>>>16)&0xff] ^
          decryptRound2[(s0>>>8)&0xff] ^ decryptRound3[s3&0xff] ^ roundKeys[k + 2];

        t3 =
          decryptRound0[s3>>>24] ^ decryptRound1[(s2>>>16)&0xff] ^
          decryptRound2[(s1>>>8)&0xff] ^ decryptRound3[s0&0xff] ^ roundKeys[k + 3];

        // With 44 key words the loop runs for k = 36, 32, ..., 4, which is nine inverse middle
        // rounds, and exits at k = 0 for the final one.
        s0 = t0;
        s1 = t1;
        s2 = t2;
        s3 = t3;
      }

      // round-key 0 final state transformation
      state[0] = decryptFinal0[s0>>>24] ^ decryptFinal1[(s3>>>16)&0xff] ^
        decryptFinal2[(s2>>>8)&0xff]  ^ decryptFinal3[(s1)&0xff] ^ roundKeys[0];
      state[1] = decryptFinal0[s1>>>24] ^ decryptFinal1[(s0>>>16)&0xff] ^
        decryptFinal2[(s3>>>8)&0xff]  ^ decryptFinal3[(s2)&0xff] ^ roundKeys[1];
      state[2] = decryptFinal0[s2>>>24] ^ decryptFinal1[(s1>>>16)&0xff] ^
        decryptFinal2[(s0>>>8)&0xff]  ^ decryptFinal3[(s3)&0xff] ^ roundKeys[2];
      state[3] = decryptFinal0[s3>>>24] ^ decryptFinal1[(s2>>>16)&0xff] ^
        decryptFinal2[(s1>>>8)&0xff]  ^ decryptFinal3[(s0)&0xff] ^ roundKeys[3];
    }


    /**
     * Overwrites the round keys before dropping the reference. A later block call without
     * expandKey then fails with a NullPointerException instead of running on zeroed keys.
     */
    public void clear() {
        // super.clear zeroes the block state; the round keys are zeroed next.
        super.clear();
        // roundKeys is null before the first expandKey and after an earlier clear, so clear can
        // safely run more than once.
        if(roundKeys != null) {
            CryptoUtils.zeroBlock(roundKeys);
            roundKeys = null;
        }
    }

}

package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;

/**
 * Private Rijndael128Cipher Implementation: Rijndael with a 128-bit block (AES).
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
     * The encryption final round lookup table 3.
     */
    private final static int[] encFinal3 = RijndaelTables.encryptFinal3;
    /**
     * The encryption final round lookup table 2.
     */
    private final static int[] encFinal2 = RijndaelTables.encryptFinal2;
    /**
     * The encryption final round lookup table 1.
     */
    private final static int[] encFinal1 = RijndaelTables.encryptFinal1;
    /**
     * The encryption final round lookup table 0.
     */
    private final static int[] encFinal0 = RijndaelTables.encryptFinal0;
    /**
     * The encryption round lookup table 0.
     */
    private final static int[] encT0 = RijndaelTables.encryptRound0;
    /**
     * The encryption round lookup table 1.
     */
    private final static int[] encT1 = RijndaelTables.encryptRound1;
    /**
     * The encryption round lookup table 2.
     */
    private final static int[] encT2 = RijndaelTables.encryptRound2;
    /**
     * The encryption round lookup table 3.
     */
    private final static int[] encT3 = RijndaelTables.encryptRound3;

    /**
     * The decryption final round lookup table 3.
     */
    private final static int[] decFinal3 = RijndaelTables.decryptFinal3;
    /**
     * The decryption final round lookup table 2.
     */
    private final static int[] decFinal2 = RijndaelTables.decryptFinal2;
    /**
     * The decryption final round lookup table 1.
     */
    private final static int[] decFinal1 = RijndaelTables.decryptFinal1;
    /**
     * The decryption final round lookup table 0.
     */
    private final static int[] decFinal0 = RijndaelTables.decryptFinal0;
    /**
     * The decryption round lookup table 0.
     */
    private final static int[] decT0 = RijndaelTables.decryptRound0;
    /**
     * The decryption round lookup table 1.
     */
    private final static int[] decT1 = RijndaelTables.decryptRound1;
    /**
     * The decryption round lookup table 2.
     */
    private final static int[] decT2 = RijndaelTables.decryptRound2;
    /**
     * The decryption round lookup table 3.
     */
    private final static int[] decT3 = RijndaelTables.decryptRound3;



    Rijndael128Cipher() {
        super("AES", 0);
    }


    /**
     * Rebuilds roundKeys for the given mode. It must run before encryptBlock or decryptBlock,
     * because they index the array without a null check.
     */
    protected void expandKey(int mode, byte[] key) throws InvalidKeyException {
        roundKeys = RijndaelTables.computeRoundKeys(mode, key, roundKeys, 16);
    }


    /**
     * Encrypts the four words in state in place. Each output word i takes its four bytes from
     * words i, i+1, i+2 and i+3 (mod 4), which are the row shifts of a 128-bit block. The top
     * byte needs no mask because >>>24 already yields 0..255. The last round uses the encFinal
     * tables instead of the round tables.
     */
    protected void encryptBlock() {

      int t0,t1,t2,t3;
      int s0,s1,s2,s3;
      // round key r starts at 4r, so the last round key starts at length - 4
      int last = roundKeys.length - 4;
      int k = 0;

      // input xor round-key 0
      s0 = state[0] ^ roundKeys[k++];
      s1 = state[1] ^ roundKeys[k++];
      s2 = state[2] ^ roundKeys[k++];
      s3 = state[3] ^ roundKeys[k++];

      // round-keys 1 to Nr-1, one round per iteration
      while (k < last) {
        t0 =
          encT0[s0>>>24] ^ encT1[(s1>>>16)&0xff] ^
          encT2[(s2>>>8)&0xff] ^ encT3[s3&0xff] ^ roundKeys[k++];

        t1 =
          encT0[s1>>>24] ^ encT1[(s2>>>16)&0xff] ^
          encT2[(s3>>>8)&0xff] ^ encT3[s0&0xff] ^ roundKeys[k++];

        t2 =
          encT0[s2>>>24] ^ encT1[(s3>>>16)&0xff] ^
          encT2[(s0>>>8)&0xff] ^ encT3[s1&0xff] ^ roundKeys[k++];

        t3 =
          encT0[s3>>>24] ^ encT1[(s0>>>16)&0xff] ^
          encT2[(s1>>>8)&0xff] ^ encT3[s2&0xff] ^ roundKeys[k++];

        s0 = t0;
        s1 = t1;
        s2 = t2;
        s3 = t3;
      }

      // round-key Nr: final state transformation, k == last here
      state[0] = encFinal0[s0>>>24] ^ encFinal1[(s1>>>16)&0xff] ^
        encFinal2[(s2>>> 8)&0xff] ^ encFinal3[(s3)&0xff] ^ roundKeys[k++];
      state[1] = encFinal0[s1>>>24] ^ encFinal1[(s2>>>16)&0xff] ^
        encFinal2[(s3>>> 8)&0xff] ^ encFinal3[(s0)&0xff] ^ roundKeys[k++];
      state[2] = encFinal0[s2>>>24] ^ encFinal1[(s3>>>16)&0xff] ^
        encFinal2[(s0>>> 8)&0xff] ^ encFinal3[(s1)&0xff] ^ roundKeys[k++];
      state[3] = encFinal0[s3>>>24] ^ encFinal1[(s0>>>16)&0xff] ^
        encFinal2[(s1>>> 8)&0xff] ^ encFinal3[(s2)&0xff] ^ roundKeys[k];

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

      s0 = state[0] ^ roundKeys[k];
      s1 = state[1] ^ roundKeys[k + 1];
      s2 = state[2] ^ roundKeys[k + 2];
      s3 = state[3] ^ roundKeys[k + 3];

      // round-keys Nr-1 down to 1, one round per iteration; the loop exits with k == 0
      for (k -= 4; k > 0; k -= 4) {
        t0 =
          decT0[s0>>>24] ^ decT1[(s3>>>16)&0xff] ^
          decT2[(s2>>>8)&0xff] ^ decT3[s1&0xff] ^ roundKeys[k];

        t1 =
          decT0[s1>>>24] ^ decT1[(s0>>>16)&0xff] ^
          decT2[(s3>>>8)&0xff] ^ decT3[s2&0xff] ^ roundKeys[k + 1];

        t2 =
          decT0[s2>>>24] ^ decT1[(s1>>>16)&0xff] ^
          decT2[(s0>>>8)&0xff] ^ decT3[s3&0xff] ^ roundKeys[k + 2];

        t3 =
          decT0[s3>>>24] ^ decT1[(s2>>>16)&0xff] ^
          decT2[(s1>>>8)&0xff] ^ decT3[s0&0xff] ^ roundKeys[k + 3];

        s0 = t0;
        s1 = t1;
        s2 = t2;
        s3 = t3;
      }

      // round-key 0 final state transformation
      state[0] = decFinal0[s0>>>24] ^ decFinal1[(s3>>>16)&0xff] ^
        decFinal2[(s2>>>8)&0xff]  ^ decFinal3[(s1)&0xff] ^ roundKeys[0];
      state[1] = decFinal0[s1>>>24] ^ decFinal1[(s0>>>16)&0xff] ^
        decFinal2[(s3>>>8)&0xff]  ^ decFinal3[(s2)&0xff] ^ roundKeys[1];
      state[2] = decFinal0[s2>>>24] ^ decFinal1[(s1>>>16)&0xff] ^
        decFinal2[(s0>>>8)&0xff]  ^ decFinal3[(s3)&0xff] ^ roundKeys[2];
      state[3] = decFinal0[s3>>>24] ^ decFinal1[(s2>>>16)&0xff] ^
        decFinal2[(s1>>>8)&0xff]  ^ decFinal3[(s0)&0xff] ^ roundKeys[3];
    }


    /**
     * Overwrites the round keys before dropping the reference. A later block call without
     * expandKey then fails with a NullPointerException instead of running on zeroed keys.
     */
    public void clear() {
        super.clear();
        if(roundKeys != null) {
            CryptoUtils.zeroBlock(roundKeys);
            roundKeys = null;
        }
    }

}

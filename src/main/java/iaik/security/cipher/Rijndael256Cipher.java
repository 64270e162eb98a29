/*
 * Implements Rijndael with a 256-bit block: the inherited state holds eight 32-bit words, which
 * encryptBlock and decryptBlock transform in place. expandKey must run first to fill roundKeys,
 * fifteen 8-word round keys (120 words). Encryption reads them from word 0 up to 119, and
 * decryption starts at 112 and ends at 0. Each round builds every output word from four table
 * lookups, one per byte of four different input words, XORed with one round-key word. The loops
 * are unrolled two rounds per pass, with the s and t variables taking turns as input and output.
 */
package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;

/**
 * Private Rijndael256Cipher Implementation. 
 * Loop unrolled optimized implementation.
 */ 
final class Rijndael256Cipher extends BlockCipherBase {


    /**
     * Null until expandKey runs and again after clear. Both block methods index it up to word 119,
     * so it must hold at least 120 words, eight per round key for round keys 0 to 14.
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



    Rijndael256Cipher() {
        super("Rijndael-256", 1);
    }

 
    /**
     * Replaces roundKeys with the schedule computeRoundKeys returns for this mode and key, passing
     * the old array along; both block methods assume the result holds 120 words.
     */
    protected void expandKey(int mode, byte[] key) throws InvalidKeyException {
        roundKeys = RijndaelTables.computeRoundKeys(mode, key, roundKeys, 32);
    }


    /**
     * Applies 14 rounds in place: a whitening XOR with round key 0, twelve table rounds in the
     * loop, round 13 after it, and a final round with the encFinal tables and round key 14.
     */
    protected void encryptBlock() {

      int t0,t1,t2,t3,t4,t5,t6,t7;
      int s0,s1,s2,s3,s4,s5,s6,s7;
      int k = 0;

      // input xor round-key 0
      s0 = state[0] ^ roundKeys[k++];
      s1 = state[1] ^ roundKeys[k++];
      s2 = state[2] ^ roundKeys[k++];
      s3 = state[3] ^ roundKeys[k++];
      s4 = state[4] ^ roundKeys[k++];
      s5 = state[5] ^ roundKeys[k++];
      s6 = state[6] ^ roundKeys[k++];
      s7 = state[7] ^ roundKeys[k++];

      //round-keys 1 to 12, two rounds per iteration (unrolled loop)
      while (k < 104) {
        // Loop trace: k enters at 8 and each pass uses 16 key words, so passes start at 8, 24, 40,
        // 56, 72 and 88. After the sixth pass k is 104 and the loop ends, leaving words 104 to 119
        // (round keys 13 and 14) for the code below. Output word i takes its bytes, high to low,
        // from input words i, i+1, i+3 and i+4 modulo 8, the row shifts Rijndael uses for an
        // eight-word block.
        t0 =
          encT0[s0>>>24] ^ encT1[(s1>>>16)&0xff] ^
          encT2[(s3>>>8)&0xff] ^ encT3[s4&0xff] ^ roundKeys[k++];
       
        t1 =
          encT0[s1>>>24] ^ encT1[(s2>>>16)&0xff] ^
          encT2[(s4>>>8)&0xff] ^ encT3[s5&0xff] ^ roundKeys[k++];

        t2 =
          encT0[s2>>>24] ^ encT1[(s3>>>16)&0xff] ^
          encT2[(s5>>>8)&0xff] ^ encT3[s6&0xff] ^ roundKeys[k++];
  
        t3 =
          encT0[s3>>>24] ^ encT1[(s4>>>16)&0xff] ^
          encT2[(s6>>>8)&0xff] ^ encT3[s7&0xff] ^ roundKeys[k++];

        t4 =
          encT0[s4>>>24] ^ encT1[(s5>>>16)&0xff] ^
          encT2[(s7>>>8)&0xff] ^ encT3[s0&0xff] ^ roundKeys[k++];

        t5 =
          encT0[s5>>>24] ^ encT1[(s6>>>16)&0xff] ^
          encT2[(s0>>>8)&0xff] ^ encT3[s1&0xff] ^ roundKeys[k++];

        t6 =
          encT0[s6>>>24] ^ encT1[(s7>>>16)&0xff] ^
          encT2[(s1>>>8)&0xff] ^ encT3[s2&0xff] ^ roundKeys[k++];

        // Indices wrap modulo 8, so t7 takes bytes from s7, s0, s2 and s3.
        t7 =
          encT0[s7>>>24] ^ encT1[(s0>>>16)&0xff] ^
          encT2[(s2>>>8)&0xff] ^ encT3[s3&0xff] ^ roundKeys[k++];

        // The second round of the pass reads the t words just written and writes back into s, so
        // each pass ends with s ready for the next.
        s0 =
          encT0[t0>>>24] ^ encT1[(t1>>>16)&0xff] ^
          encT2[(t3>>>8)&0xff] ^ encT3[t4&0xff] ^ roundKeys[k++];

        s1 =
          encT0[t1>>>24] ^ encT1[(t2>>>16)&0xff] ^
          encT2[(t4>>>8)&0xff] ^ encT3[t5&0xff] ^ roundKeys[k++];

        s2 =
          encT0[t2>>>24] ^ encT1[(t3>>>16)&0xff] ^
          encT2[(t5>>>8)&0xff] ^ encT3[t6&0xff] ^ roundKeys[k++];

        s3 =
          encT0[t3>>>24] ^ encT1[(t4>>>16)&0xff] ^
          encT2[(t6>>>8)&0xff] ^ encT3[t7&0xff] ^ roundKeys[k++];

        s4 =
          encT0[t4>>>24] ^ encT1[(t5>>>16)&0xff] ^
          encT2[(t7>>>8)&0xff] ^ encT3[t0&0xff] ^ roundKeys[k++];

        s5 =
          encT0[t5>>>24] ^ encT1[(t6>>>16)&0xff] ^
          encT2[(t0>>>8)&0xff] ^ encT3[t1&0xff] ^ roundKeys[k++];

        s6 =
          encT0[t6>>>24] ^ encT1[(t7>>>16)&0xff] ^
          encT2[(t1>>>8)&0xff] ^ encT3[t2&0xff] ^ roundKeys[k++];

        s7 =
          encT0[t7>>>24] ^ encT1[(t0>>>16)&0xff] ^
          encT2[(t2>>>8)&0xff] ^ encT3[t3&0xff] ^ roundKeys[k++];
      }

      //round-key 13
      t0 =
        encT0[s0>>>24] ^ encT1[(s1>>>16)&0xff] ^
        encT2[(s3>>>8)&0xff] ^ encT3[s4&0xff] ^ roundKeys[k++];
       
      t1 =
        encT0[s1>>>24] ^ encT1[(s2>>>16)&0xff] ^
        encT2[(s4>>>8)&0xff] ^ encT3[s5&0xff] ^ roundKeys[k++];

      t2 =
        encT0[s2>>>24] ^ encT1[(s3>>>16)&0xff] ^
        encT2[(s5>>>8)&0xff] ^ encT3[s6&0xff] ^ roundKeys[k++];
  
      t3 =
        encT0[s3>>>24] ^ encT1[(s4>>>16)&0xff] ^
        encT2[(s6>>>8)&0xff] ^ encT3[s7&0xff] ^ roundKeys[k++];

      t4 =
        encT0[s4>>>24] ^ encT1[(s5>>>16)&0xff] ^
        encT2[(s7>>>8)&0xff] ^ encT3[s0&0xff] ^ roundKeys[k++];

      t5 =
        encT0[s5>>>24] ^ encT1[(s6>>>16)&0xff] ^
        encT2[(s0>>>8)&0xff] ^ encT3[s1&0xff] ^ roundKeys[k++];

      t6 =
        encT0[s6>>>24] ^ encT1[(s7>>>16)&0xff] ^
        encT2[(s1>>>8)&0xff] ^ encT3[s2&0xff] ^ roundKeys[k++];

      t7 =
        encT0[s7>>>24] ^ encT1[(s0>>>16)&0xff] ^
        encT2[(s2>>>8)&0xff] ^ encT3[s3&0xff] ^ roundKeys[k++];

      //round-key 14: final state transformation
      state[0] = encFinal0[t0>>>24] ^ encFinal1[(t1>>>16)&0xff] ^
        encFinal2[(t3>>> 8)&0xff] ^ encFinal3[(t4)&0xff] ^ roundKeys[k++];
      // Like state[0] above, these use the encFinal tables with the same byte offsets and key
      // words 112 to 119, leaving k at 120.
      state[1] = encFinal0[t1>>>24] ^ encFinal1[(t2>>>16)&0xff] ^
        encFinal2[(t4>>> 8)&0xff] ^ encFinal3[(t5)&0xff] ^ roundKeys[k++];
      state[2] = encFinal0[t2>>>24] ^ encFinal1[(t3>>>16)&0xff] ^
        encFinal2[(t5>>> 8)&0xff] ^ encFinal3[(t6)&0xff] ^ roundKeys[k++];
      state[3] = encFinal0[t3>>>24] ^ encFinal1[(t4>>>16)&0xff] ^
        encFinal2[(t6>>> 8)&0xff] ^ encFinal3[(t7)&0xff] ^ roundKeys[k++];
      state[4] = encFinal0[t4>>>24] ^ encFinal1[(t5>>>16)&0xff] ^
        encFinal2[(t7>>> 8)&0xff] ^ encFinal3[(t0)&0xff] ^ roundKeys[k++];
      state[5] = encFinal0[t5>>>24] ^ encFinal1[(t6>>>16)&0xff] ^
        encFinal2[(t0>>> 8)&0xff] ^ encFinal3[(t1)&0xff] ^ roundKeys[k++];
      state[6] = encFinal0[t6>>>24] ^ encFinal1[(t7>>>16)&0xff] ^
        encFinal2[(t1>>> 8)&0xff] ^ encFinal3[(t2)&0xff] ^ roundKeys[k++];
      state[7] = encFinal0[t7>>>24] ^ encFinal1[(t0>>>16)&0xff] ^
        encFinal2[(t2>>> 8)&0xff] ^ encFinal3[(t3)&0xff] ^ roundKeys[k++];

    }

 
    /**
     * Reverses encryptBlock in place, taking round keys from 14 down to 0 with the dec tables.
     * Output word i draws its bytes from input words i, i-1, i-3 and i-4 modulo 8, so t0 uses s0,
     * s7, s5 and s4.
     */
    protected void decryptBlock() {

      int t0,t1,t2,t3,t4,t5,t6,t7;
      int s0,s1,s2,s3,s4,s5,s6,s7;
      // input xor round-key 14
      int k = 112;

      // Starts at word 112, round key 14, the last one encryption applies.
      s0 = state[0] ^ roundKeys[k++];
      s1 = state[1] ^ roundKeys[k++];
      s2 = state[2] ^ roundKeys[k++];
      s3 = state[3] ^ roundKeys[k++];
      s4 = state[4] ^ roundKeys[k++];
      s5 = state[5] ^ roundKeys[k++];
      s6 = state[6] ^ roundKeys[k++];
      s7 = state[7] ^ roundKeys[k++];

      //round-keys 13 to 2, two rounds per iteration (unrolled loop)
      for (k = 104; k >= 24; k -= 15) {
        // Loop trace: each pass starts with k at a base b of 104, 88, 72, 56, 40 or 24. The t
        // words use b to b+7 and the s words use b-8 to b-1, so the first pass applies round keys
        // 13 and 12 and the last, at b=24, applies 3 and 2. The header's k -= 15 then moves k from
        // b-1 to b-16. From 24 that gives 8, which fails k >= 24 and leaves k at round key 1.
        t0 =
          decT0[s0>>>24] ^ decT1[(s7>>>16)&0xff] ^
          decT2[(s5>>>8)&0xff] ^ decT3[s4&0xff] ^ roundKeys[k++];
       
        t1 =
          decT0[s1>>>24] ^ decT1[(s0>>>16)&0xff] ^
          decT2[(s6>>>8)&0xff] ^ decT3[s5&0xff] ^ roundKeys[k++];

        t2 =
          decT0[s2>>>24] ^ decT1[(s1>>>16)&0xff] ^
          decT2[(s7>>>8)&0xff] ^ decT3[s6&0xff] ^ roundKeys[k++];

        t3 =
          decT0[s3>>>24] ^ decT1[(s2>>>16)&0xff] ^
          decT2[(s0>>>8)&0xff] ^ decT3[s7&0xff] ^ roundKeys[k++];

        t4 =
          decT0[s4>>>24] ^ decT1[(s3>>>16)&0xff] ^
          decT2[(s1>>>8)&0xff] ^ decT3[s0&0xff] ^ roundKeys[k++];

        t5 =
          decT0[s5>>>24] ^ decT1[(s4>>>16)&0xff] ^
          decT2[(s2>>>8)&0xff] ^ decT3[s1&0xff] ^ roundKeys[k++];

        t6 =
          decT0[s6>>>24] ^ decT1[(s5>>>16)&0xff] ^
          decT2[(s3>>>8)&0xff] ^ decT3[s2&0xff] ^ roundKeys[k++];

        // Not incremented, so k is b+7 and subtracting 15 lands on b-8, the start of the previous
        // round key.
        t7 =
          decT0[s7>>>24] ^ decT1[(s6>>>16)&0xff] ^
          decT2[(s4>>>8)&0xff] ^ decT3[s3&0xff] ^ roundKeys[k];
        // re-allign K pointer
        k -= 15;

        s0 =
          decT0[t0>>>24] ^ decT1[(t7>>>16)&0xff] ^
          decT2[(t5>>>8)&0xff] ^ decT3[t4&0xff] ^ roundKeys[k++];
       
        s1 =
          decT0[t1>>>24] ^ decT1[(t0>>>16)&0xff] ^
          decT2[(t6>>>8)&0xff] ^ decT3[t5&0xff] ^ roundKeys[k++];

        s2 =
          decT0[t2>>>24] ^ decT1[(t1>>>16)&0xff] ^
          decT2[(t7>>>8)&0xff] ^ decT3[t6&0xff] ^ roundKeys[k++];

        s3 =
          decT0[t3>>>24] ^ decT1[(t2>>>16)&0xff] ^
          decT2[(t0>>>8)&0xff] ^ decT3[t7&0xff] ^ roundKeys[k++];

        s4 =
          decT0[t4>>>24] ^ decT1[(t3>>>16)&0xff] ^
          decT2[(t1>>>8)&0xff] ^ decT3[t0&0xff] ^ roundKeys[k++];

        s5 =
          decT0[t5>>>24] ^ decT1[(t4>>>16)&0xff] ^
          decT2[(t2>>>8)&0xff] ^ decT3[t1&0xff] ^ roundKeys[k++];

        s6 =
          decT0[t6>>>24] ^ decT1[(t5>>>16)&0xff] ^
          decT2[(t3>>>8)&0xff] ^ decT3[t2&0xff] ^ roundKeys[k++];

        // Likewise not incremented, so the header's k -= 15 moves from b-1 to the next base b-16.
        s7 =
          decT0[t7>>>24] ^ decT1[(t6>>>16)&0xff] ^
          decT2[(t4>>>8)&0xff] ^ decT3[t3&0xff] ^ roundKeys[k];
      }

      //round-key 1
      t0 =
        decT0[s0>>>24] ^ decT1[(s7>>>16)&0xff] ^
        decT2[(s5>>>8)&0xff] ^ decT3[s4&0xff] ^ roundKeys[k++];
       
      // With k at 8 after the loop, t0 above and these words read key words 8 to 15.
      t1 =
        decT0[s1>>>24] ^ decT1[(s0>>>16)&0xff] ^
        decT2[(s6>>>8)&0xff] ^ decT3[s5&0xff] ^ roundKeys[k++];

      t2 =
        decT0[s2>>>24] ^ decT1[(s1>>>16)&0xff] ^
        decT2[(s7>>>8)&0xff] ^ decT3[s6&0xff] ^ roundKeys[k++];

      t3 =
        decT0[s3>>>24] ^ decT1[(s2>>>16)&0xff] ^
        decT2[(s0>>>8)&0xff] ^ decT3[s7&0xff] ^ roundKeys[k++];

      t4 =
        decT0[s4>>>24] ^ decT1[(s3>>>16)&0xff] ^
        decT2[(s1>>>8)&0xff] ^ decT3[s0&0xff] ^ roundKeys[k++];

      t5 =
        decT0[s5>>>24] ^ decT1[(s4>>>16)&0xff] ^
        decT2[(s2>>>8)&0xff] ^ decT3[s1&0xff] ^ roundKeys[k++];

      t6 =
        decT0[s6>>>24] ^ decT1[(s5>>>16)&0xff] ^
        decT2[(s3>>>8)&0xff] ^ decT3[s2&0xff] ^ roundKeys[k++];

      t7 =
        decT0[s7>>>24] ^ decT1[(s6>>>16)&0xff] ^
        decT2[(s4>>>8)&0xff] ^ decT3[s3&0xff] ^ roundKeys[k++];

      // round-key 0 final state transformation
      state[0] = decFinal0[t0>>>24] ^ decFinal1[(t7>>>16)&0xff] ^
        decFinal2[(t5>>>8)&0xff]  ^ decFinal3[(t4)&0xff] ^ roundKeys[0];  
      // The last round indexes key words 0 to 7 directly instead of through k, which is left at
      // 16.
      state[1] = decFinal0[t1>>>24] ^ decFinal1[(t0>>>16)&0xff] ^
        decFinal2[(t6>>>8)&0xff]  ^ decFinal3[(t5)&0xff] ^ roundKeys[1];  
      state[2] = decFinal0[t2>>>24] ^ decFinal1[(t1>>>16)&0xff] ^
        decFinal2[(t7>>>8)&0xff]  ^ decFinal3[(t6)&0xff] ^ roundKeys[2];  
      state[3] = decFinal0[t3>>>24] ^ decFinal1[(t2>>>16)&0xff] ^
        decFinal2[(t0>>>8)&0xff]  ^ decFinal3[(t7)&0xff] ^ roundKeys[3];  
      state[4] = decFinal0[t4>>>24] ^ decFinal1[(t3>>>16)&0xff] ^
        decFinal2[(t1>>>8)&0xff]  ^ decFinal3[(t0)&0xff] ^ roundKeys[4];  
      state[5] = decFinal0[t5>>>24] ^ decFinal1[(t4>>>16)&0xff] ^
        decFinal2[(t2>>>8)&0xff]  ^ decFinal3[(t1)&0xff] ^ roundKeys[5];  
      state[6] = decFinal0[t6>>>24] ^ decFinal1[(t5>>>16)&0xff] ^
        decFinal2[(t3>>>8)&0xff]  ^ decFinal3[(t2)&0xff] ^ roundKeys[6];  
      state[7] = decFinal0[t7>>>24] ^ decFinal1[(t6>>>16)&0xff] ^
        decFinal2[(t4>>>8)&0xff]  ^ decFinal3[(t3)&0xff] ^ roundKeys[7];  
    }
  
 
    /**
     * Runs the parent's clear, then zeroes the schedule before dropping it, so the key words do
     * not linger in the old array. Afterwards either block method throws NullPointerException
     * until expandKey runs again.
     */
    public void clear() {
        super.clear();
        // The null check makes a repeated clear, or one before any key was set, do nothing extra.
        if(roundKeys != null) {
            CryptoUtils.zeroBlock(roundKeys);
            roundKeys = null;
        }
    }

}

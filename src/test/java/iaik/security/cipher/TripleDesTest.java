/*
 * Compares the provider's DESede in ECB and CBC, with and without PKCS5 padding, against SunJCE,
 * for two-key and three-key forms, both in one call and through inPieces. Further tests cover IV
 * drawing and the exceptions for bad keys, IVs, partial blocks and corrupted padding.
 */
package iaik.security.cipher;

import static iaik.security.cipher.CipherTestSupport.IAIK_PROVIDER;
import static iaik.security.cipher.CipherTestSupport.counting;
import static iaik.security.cipher.CipherTestSupport.inPieces;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * DESede through the provider, against the JDK's own DESede.
 */
public class TripleDesTest {

    /**
     * Shared 8-byte IV, one DESede block, bytes F0 to F7.
     */
    private static final IvParameterSpec IV = new IvParameterSpec(counting(8, 0xF0));

    /**
     * The JDK takes 24-byte keys only: a 16-byte key k1|k2 is k1|k2|k1 there.
     */
    private static SecretKeySpec jdkKey(byte[] key) {
        // Example: 16 key bytes k1|k2 become k1|k2|zeros, then k1 is copied over the zeros at
        // offset 16; a 24-byte key is copied unchanged.
        byte[] full = Arrays.copyOf(key, 24);
        if (key.length == 16) {
            System.arraycopy(key, 0, full, 16, 8);
        }
        return new SecretKeySpec(full, "DESede");
    }

    @Test
    public void encryptsLikeTheJdkAndDecryptsBack() throws Exception {
        String[] transformations = { "DESede/ECB/NoPadding", "DESede/CBC/NoPadding",
            "DESede/ECB/PKCS5Padding", "DESede/CBC/PKCS5Padding" };
        for (int keyLength = 16; keyLength <= 24; keyLength += 8) {
            byte[] keyBytes = counting(keyLength, 0x31);
            // The provider takes the 16-byte key as it is, while SunJCE gets its expanded form
            // from jdkKey.
            SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");
            for (String transformation : transformations) {
                boolean padded = transformation.endsWith("PKCS5Padding");
                // ECB takes no IV, so a null spec is passed to both providers.
                AlgorithmParameterSpec iv = transformation.contains("CBC") ? IV : null;
                // Unpadded lengths must be whole blocks; padded ones add empty and odd lengths.
                int[] lengths = padded ? new int[] { 0, 8, 13, 40 } : new int[] { 8, 40 };
                for (int length : lengths) {
                    // Starting each plaintext at its own length makes the data differ per length.
                    byte[] plain = counting(length, length);
                    Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
                    jdk.init(Cipher.ENCRYPT_MODE, jdkKey(keyBytes), iv);
                    byte[] expected = jdk.doFinal(plain);

                    Cipher cipher = Cipher.getInstance(transformation, IAIK_PROVIDER);
                    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
                    String what = transformation + ", key " + keyLength + ", length " + length;
                    assertArrayEquals(what, expected, cipher.doFinal(plain));
                    // Pieces of 1, 7, 9 and 13 straddle the 8-byte block edge.
                    assertArrayEquals(what, expected, inPieces(cipher, plain, 1, 7, 9, 13));

                    cipher.init(Cipher.DECRYPT_MODE, key, iv);
                    assertArrayEquals(what, plain, cipher.doFinal(expected));
                    assertArrayEquals(what, plain, inPieces(cipher, expected, 1, 7, 9, 13));
                }
            }
        }
    }

    @Test
    public void cbcDrawsAnIvForEncryptionOnlyAndRestartsFromIt() throws Exception {
        SecretKeySpec key = new SecretKeySpec(counting(24, 7), "DESede");
        byte[] plain = counting(20, 0);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", IAIK_PROVIDER);
        // Encryption without an IV draws an 8-byte one.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        assertEquals(8, iv.length);
        byte[] first = cipher.doFinal(plain);
        // doFinal resets to the drawn IV, so a second run gives the same ciphertext.
        assertArrayEquals(first, cipher.doFinal(plain));

        Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // SunJCE with the drawn IV reproduces the output, so getIV reports the IV actually used.
        assertArrayEquals(jdk.doFinal(plain), first);

        try {
            // A missing IV fails as InvalidKeyException for the key-only init, but as
            // InvalidAlgorithmParameterException for an explicit null spec.
            cipher.init(Cipher.DECRYPT_MODE, key);
            fail("decryption without IV");
        } catch (InvalidKeyException expected) {
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, (AlgorithmParameterSpec) null);
            fail("decryption without IV");
        } catch (InvalidAlgorithmParameterException expected) {
        }
        try {
            // A 16-byte IV does not match the 8-byte block.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            fail("16-byte IV");
        } catch (InvalidAlgorithmParameterException expected) {
        }
    }

    @Test
    public void refusesBadKeysPartialBlocksAndBadPadding() throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", IAIK_PROVIDER);
        try {
            // A 20-byte key is neither the two-key nor the three-key length.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[20], "DESede"));
            fail("20-byte key");
        } catch (InvalidKeyException expected) {
        }
        SecretKeySpec key = new SecretKeySpec(counting(16, 1), "DESede");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        try {
            // 12 bytes is a block and a half, which NoPadding refuses.
            cipher.doFinal(new byte[12]);
            fail("partial block without padding");
        } catch (IllegalBlockSizeException expected) {
        }

        cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", IAIK_PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key, IV);
        // 21 bytes pad to 24; flipping a bit of the last ciphertext byte garbles the whole last
        // decrypted block, so its padding no longer checks.
        byte[] encrypted = cipher.doFinal(counting(21, 0));
        encrypted[encrypted.length - 1] ^= 1;
        cipher.init(Cipher.DECRYPT_MODE, key, IV);
        try {
            cipher.doFinal(encrypted);
            fail("corrupted last block");
        } catch (BadPaddingException expected) {
        }
        try {
            // Padded decryption still needs whole blocks, so 12 bytes is refused before any
            // padding check.
            cipher.doFinal(new byte[12]);
            fail("padded input of a partial block");
        } catch (IllegalBlockSizeException expected) {
        }
    }
}

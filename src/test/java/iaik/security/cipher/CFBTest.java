/*
 * Checks the provider's CFB mode in three ways: output compared with SunJCE for DESede and AES at
 * several segment widths, known answers for a 256-bit Rijndael block, and the rules on IVs and
 * refused transformations. Each case encrypts and decrypts both in one call and through inPieces,
 * so the buffering of partial segments is exercised too.
 */
package iaik.security.cipher;

import static iaik.security.cipher.CipherTestSupport.IAIK_PROVIDER;
import static iaik.security.cipher.CipherTestSupport.counting;
import static iaik.security.cipher.CipherTestSupport.hex;
import static iaik.security.cipher.CipherTestSupport.inPieces;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * CFB over the provider's ciphers, against the JDK's CFB and known answers.
 */
public class CFBTest {

    @Test
    public void matchesTheJdkForAnyLengthAndAnyUpdates() throws Exception {
        String[] transformations = { "DESede/CFB/NoPadding", "DESede/CFB8/NoPadding",
            "AES/CFB/NoPadding", "AES/CFB8/NoPadding", "AES/CFB64/NoPadding" };
        for (String transformation : transformations) {
            boolean des = transformation.startsWith("DESede");
            // One 24-byte key serves both ciphers, giving three-key DESede and a 192-bit AES key.
            SecretKeySpec key = new SecretKeySpec(counting(24, 0x11), des ? "DESede" : "AES");
            // The IV has the cipher's block length, 8 bytes for DESede and 16 for AES.
            IvParameterSpec iv = new IvParameterSpec(counting(des ? 8 : 16, 0x80));
            // 45 bytes is no multiple of 8 or 16, so the last segment is partial and must pass
            // without padding.
            byte[] plain = counting(45, 0x40);
            Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] expected = jdk.doFinal(plain);

            Cipher cipher = Cipher.getInstance(transformation, IAIK_PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            assertArrayEquals(transformation, expected, cipher.doFinal(plain));
            // Reusing the cipher here relies on doFinal returning it to its initialised state with
            // the same IV.
            assertArrayEquals(transformation, expected, inPieces(cipher, plain, 1, 5, 17));
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            assertArrayEquals(transformation, plain, cipher.doFinal(expected));
            assertArrayEquals(transformation, plain, inPieces(cipher, expected, 3, 13, 2));
        }
    }

    @Test
    public void rijndael256GivesTheKnownAnswers() throws Exception {
        SecretKeySpec key = new SecretKeySpec(counting(32, 0), "Rijndael-256");
        IvParameterSpec iv = new IvParameterSpec(counting(32, 0x20));
        // 70 bytes spans two 32-byte blocks and a 6-byte tail.
        byte[] plain = counting(70, 0x40);
        String[][] answers = {
            { "Rijndael-256/CFB/NoPadding", "5A7FABCE706FB5A6B07FFF0AA624A2C9034C83C0370611EA0571"
                + "3280CE923B9D0E549A1B556F7916B1C9E148F908D1F545DB0B2388B2364558657DB3CA0B0134"
                + "D8A3906B01AF" },
            { "Rijndael-256/CFB8/NoPadding", "5AC97066D5880FA193FF28D9DF0CFBD1C68068BF6A1680DE4B"
                + "FAB6E804E0441C58DACE794198727C6F377BBE821782C1E3F6065380456300178CD4EE76F2B0"
                + "4E7C47809C12D4" } };
        for (String[] answer : answers) {
            Cipher cipher = Cipher.getInstance(answer[0], IAIK_PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // Pieces of 7 and 33 cross the 32-byte block edge at different offsets.
            assertArrayEquals(answer[0], hex(answer[1]), inPieces(cipher, plain, 7, 33));
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            assertArrayEquals(answer[0], plain, cipher.doFinal(hex(answer[1])));
        }
    }

    @Test
    public void drawsAnIvForEncryptionOnlyAndRefusesBadModes() throws Exception {
        SecretKeySpec key = new SecretKeySpec(counting(16, 0), "AES");
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding", IAIK_PROVIDER);
        // Encryption without an IV makes the provider draw one of the block length, which getIV
        // then reports.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        assertEquals(16, cipher.getIV().length);
        try {
            // Decryption cannot draw an IV, so the key-only init is refused.
            cipher.init(Cipher.DECRYPT_MODE, key);
            fail("decryption without IV");
        } catch (InvalidKeyException expected) {
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            fail("8-byte IV for a 16-byte block");
        } catch (InvalidAlgorithmParameterException expected) {
        }
        // Odd segment widths, a non-numeric suffix, a padding and a different mode must all fail
        // at lookup; which exception comes depends on whether the mode or the padding is refused.
        String[] refused = { "AES/CFB12/NoPadding", "AES/CFB256/NoPadding", "AES/CFBX/NoPadding",
            "AES/CFB/PKCS5Padding", "AES/CTR/NoPadding" };
        for (String transformation : refused) {
            try {
                Cipher.getInstance(transformation, IAIK_PROVIDER);
                fail(transformation);
            } catch (NoSuchAlgorithmException expected) {
            } catch (NoSuchPaddingException expected) {
            }
        }
    }
}

/*
 * Checks AES in OCB mode with the tag appended to the ciphertext. Known answers from RFC 7253 are
 * reproduced with AAD passed in the spec, through updateAAD in two halves, and with a bare
 * IvParameterSpec. Further tests stream data in pieces, hold back the tag on decryption, reject
 * tampering and draw nonces. Others refuse a second encryption under one key and nonce, restrict
 * when AAD may arrive, and refuse bad modes, paddings and lengths. The static switches on IAIK and
 * OCBParameters are always reset in finally blocks.
 */
package iaik.security.cipher;

import static iaik.security.cipher.CipherTestSupport.IAIK_PROVIDER;
import static iaik.security.cipher.CipherTestSupport.counting;
import static iaik.security.cipher.CipherTestSupport.hex;
import static iaik.security.cipher.CipherTestSupport.inPieces;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.security.provider.IAIK;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * AES/OCB/NoPadding with the tag inline, against RFC 7253, appendix A.
 */
public class OCBTest {

    private static final SecretKeySpec KEY = new SecretKeySpec(counting(16, 0), "AES");

    /**
     * Last nonce byte, AAD length, plaintext length, ciphertext with tag.
     */
    private static final Object[][] RFC = {
        { 0x00, 0, 0, "785407BFFFC8AD9EDCC5520AC9111EE6" },
        { 0x01, 8, 8, "6820B3657B6F615A5725BDA0D3B4EB3A257C9AF1F8F03009" },
        { 0x02, 8, 0, "81017F8203F081277152FADE694A0A00" },
        { 0x03, 0, 8, "45DD69F8F5AAE72414054CD1F35D82760B2CD00D2F99BFA9" },
        { 0x04, 16, 16, "571D535B60B277188BE5147170A9A22C3AD7A4FF3835B8C5701C1CCEC8FC3358" },
        { 0x07, 24, 24, "1CA2207308C87C010756104D8840CE1952F09673A448A122C92C62241051F573"
            + "56D7F3C90BB0E07F" },
        { 0x0D, 40, 40, "D5CA91748410C1751FF8A2F618255B68A0A12E093FF454606E59F9C1D0DDC54B"
            + "65E8628E568BAD7AED07BA06A4A69483A7035490C5769E60" } };

    private static byte[] nonce(int last) {
        byte[] nonce = hex("BBAA99887766554433221100");
        // Only the last of the 12 nonce bytes varies between vectors.
        nonce[11] = (byte) last;
        return nonce;
    }

    private static Cipher ocb() throws Exception {
        return Cipher.getInstance("AES/OCB/NoPadding", IAIK_PROVIDER);
    }

    @Test
    public void givesTheRfc7253Answers() throws Exception {
        Cipher cipher = ocb();
        for (Object[] vector : RFC) {
            byte[] nonce = nonce((Integer) vector[0]);
            byte[] aad = counting((Integer) vector[1], 0);
            byte[] plain = counting((Integer) vector[2], 0);
            byte[] expected = hex((String) vector[3]);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new OCBParameterSpec(aad, nonce, 16));
            assertArrayEquals(expected, cipher.doFinal(plain));
            cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBParameterSpec(aad, nonce, 16));
            assertArrayEquals(plain, cipher.doFinal(expected));

            // The two-argument spec must default to a 16-byte tag, since the output still matches.
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new OCBParameterSpec(null, nonce));
            // AAD split into halves must give the same result as one piece; for the empty first
            // vector both calls pass zero bytes.
            cipher.updateAAD(aad, 0, aad.length / 2);
            cipher.updateAAD(aad, aad.length / 2, aad.length - aad.length / 2);
            assertArrayEquals(expected, cipher.doFinal(plain));
            // A bare IvParameterSpec is taken as the nonce with the default tag length.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(nonce));
            cipher.updateAAD(aad);
            assertArrayEquals(plain, cipher.doFinal(expected));
        }
        SecretKeySpec key = new SecretKeySpec(hex("0FC6D1207101BA3E6C3D096E4657EA9A"), "AES");
        // This vector uses another key and a 12-byte tag, so the 40-byte plaintext gives 52 bytes
        // of output.
        cipher.init(Cipher.ENCRYPT_MODE, key, new OCBParameterSpec(counting(40, 0), nonce(13), 12));
        assertArrayEquals(hex("1792A4E31E0755FB03E31B22116E6C2DDF9EFD6E33D536F1A0124B0A55BAE884"
            + "ED93481529C76B6AD0C515F4D1CDD4FDAC4F02AA"), cipher.doFinal(counting(40, 0)));
    }

    @Test
    public void streamsInAnyPiecesWithRoomForTheOutput() throws Exception {
        byte[] aad = counting(21, 0);
        byte[] plain = counting(99, 0);
        Cipher cipher = ocb();
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new OCBParameterSpec(aad, nonce(9), 16));
        byte[] expected = cipher.doFinal(plain);
        int[] sizes = { 1, 5, 17, 40 };
        // Each piece size runs with the extra-buffering switch off, then on, and must give the
        // same bytes either way.
        for (int bufferMore = 0; bufferMore < 2; bufferMore++) {
            IAIK.setBufferMoreAEADCipherDataThanNecessary(bufferMore == 1);
            try {
                for (int size : sizes) {
                    cipher.init(Cipher.ENCRYPT_MODE, KEY, new OCBParameterSpec(aad, nonce(9), 16));
                    assertArrayEquals(expected, inPieces(cipher, plain, size));
                    cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBParameterSpec(aad, nonce(9), 16));
                    assertArrayEquals(plain, inPieces(cipher, expected, size));
                }
            } finally {
                IAIK.setBufferMoreAEADCipherDataThanNecessary(false);
            }
        }
        // Decryption's update holds the tag back; the setting holds back one block more.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBParameterSpec(aad, nonce(9), 16));
        // 64 bytes in with a 16-byte tag: the final 16 could be the tag, so update returns 48.
        assertEquals(48, cipher.update(expected, 0, 64).length);
        IAIK.setBufferMoreAEADCipherDataThanNecessary(true);
        try {
            cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBParameterSpec(aad, nonce(9), 16));
            // With the switch on, one more 16-byte block is held back, leaving 32.
            assertEquals(32, cipher.update(expected, 0, 64).length);
        } finally {
            IAIK.setBufferMoreAEADCipherDataThanNecessary(false);
        }
    }

    @Test
    public void refusesAlteredCiphertextAadOrTag() throws Exception {
        byte[] aad = counting(24, 0);
        // Vector 5 has 24-byte AAD and plaintext, so its 40 bytes are ciphertext at 0 to 23 and
        // tag at 24 to 39.
        byte[] expected = hex((String) RFC[5][3]);
        Cipher cipher = ocb();
        // The positions hit the first and last ciphertext byte and the first and last tag byte.
        int[] positions = { 0, 23, 24, expected.length - 1 };
        for (int position : positions) {
            byte[] altered = expected.clone();
            altered[position] ^= 0x40;
            cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBParameterSpec(aad, nonce(7), 16));
            try {
                cipher.doFinal(altered);
                fail("altered byte " + position);
            } catch (AEADBadTagException expectedException) {
            }
        }
        byte[] otherAad = aad.clone();
        otherAad[3] ^= 1;
        // Changing one AAD bit with untouched ciphertext must also fail the tag.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBParameterSpec(otherAad, nonce(7), 16));
        try {
            cipher.doFinal(expected);
            fail("altered AAD");
        } catch (AEADBadTagException expectedException) {
        }
        try {
            // Fewer bytes than the 16-byte tag must fail as a bad tag rather than with any other
            // error.
            cipher.doFinal(new byte[15]);
            fail("input shorter than the tag");
        } catch (AEADBadTagException expectedException) {
        }
    }

    @Test
    public void drawsANonceAndHandsItOnInItsParameters() throws Exception {
        byte[] plain = counting(30, 5);
        Cipher cipher = ocb();
        // Key-only encryption draws a 12-byte nonce.
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        byte[] nonce = cipher.getIV();
        assertEquals(12, nonce.length);
        byte[] encrypted = cipher.doFinal(plain);
        AlgorithmParameters params = cipher.getParameters();
        // The parameters report OCB and hand the nonce out as an IvParameterSpec.
        assertEquals("OCB", params.getAlgorithm());
        assertArrayEquals(nonce, params.getParameterSpec(IvParameterSpec.class).getIV());

        Cipher decrypting = ocb();
        // A fresh cipher decrypts either from those parameters or from the nonce alone, since the
        // tag length is the default.
        decrypting.init(Cipher.DECRYPT_MODE, KEY, params);
        assertArrayEquals(plain, decrypting.doFinal(encrypted));
        decrypting.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(nonce));
        assertArrayEquals(plain, decrypting.doFinal(encrypted));
    }

    @Test
    public void encryptsOncePerInitWhileTheReuseCheckIsOn() throws Exception {
        byte[] plain = counting(20, 0);
        Cipher cipher = ocb();
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new OCBParameterSpec(null, nonce(1)));
        byte[] encrypted = cipher.doFinal(plain);
        try {
            // Without a new init, doFinal would repeat the same key and nonce, so the check
            // refuses it.
            cipher.doFinal(plain);
            fail("second encryption with the same key and nonce");
        } catch (IllegalStateException expected) {
        }
        // With the static check off, the re-init and repeated encryptions go through and give
        // identical output.
        OCBParameters.checkKeyAndNonceReuse(false);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new OCBParameterSpec(null, nonce(1)));
            cipher.doFinal(plain);
            assertArrayEquals(encrypted, cipher.doFinal(plain));
        } finally {
            OCBParameters.checkKeyAndNonceReuse(true);
        }
        cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBParameterSpec(null, nonce(1)));
        // Decryption repeats freely even with the check on.
        assertArrayEquals(plain, cipher.doFinal(encrypted));
        assertArrayEquals(plain, cipher.doFinal(encrypted));
    }

    @Test
    public void takesAadOnlyBeforeDataAndOnlyOnce() throws Exception {
        Cipher cipher = ocb();
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new OCBParameterSpec(null, nonce(2)));
        cipher.updateAAD(new byte[3]);
        // Once data has gone through update, further AAD is refused.
        cipher.update(new byte[16]);
        try {
            cipher.updateAAD(new byte[3]);
            fail("AAD after data");
        } catch (IllegalStateException expected) {
        }
        // AAD given in the spec rules out more AAD through updateAAD.
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new OCBParameterSpec(new byte[3], nonce(2)));
        try {
            cipher.updateAAD(new byte[3]);
            fail("AAD besides the spec's");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void refusesBadModesPaddingsAndParameters() throws Exception {
        try {
            Cipher.getInstance("AES/OCB/PKCS5Padding", IAIK_PROVIDER);
            fail("OCB with padding");
        } catch (NoSuchPaddingException expected) {
        }
        // Ciphers without a 128-bit block fail at lookup: 64-bit DESede and 256-bit Rijndael.
        String[] notOf128Bits = { "DESede/OCB/NoPadding", "Rijndael-256/OCB/NoPadding" };
        for (String transformation : notOf128Bits) {
            try {
                Cipher.getInstance(transformation, IAIK_PROVIDER);
                fail(transformation);
            } catch (NoSuchAlgorithmException expected) {
            }
        }
        // Nonces of 0 or 16 bytes and tags of 0 or 17 bytes are refused when the spec is built.
        int[][] badLengths = { { 0, 16 }, { 16, 16 }, { 12, 0 }, { 12, 17 } };
        for (int[] lengths : badLengths) {
            try {
                new OCBParameterSpec(null, new byte[lengths[0]], lengths[1]);
                fail("nonce " + lengths[0] + ", tag " + lengths[1]);
            } catch (InvalidAlgorithmParameterException expected) {
            }
        }
        Cipher cipher = ocb();
        try {
            // An IvParameterSpec gets the same nonce-length check, at init.
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(new byte[16]));
            fail("16-byte nonce");
        } catch (InvalidAlgorithmParameterException expected) {
        }
        try {
            // Decryption cannot draw its own nonce.
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            fail("decryption without nonce");
        } catch (InvalidKeyException expected) {
        }
        try {
            // A tag belongs to decryption, so the encryption init refuses a CMS spec that carries
            // one.
            cipher.init(Cipher.ENCRYPT_MODE, KEY,
                new OCBCMSParameterSpec(null, nonce(3), new byte[16]));
            fail("tag given for encryption");
        } catch (InvalidAlgorithmParameterException expected) {
        }
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new OCBParameterSpec(null, nonce(3), 8));
        // An 8-byte tag on 20 plaintext bytes gives 28.
        assertEquals(28, cipher.doFinal(new byte[20]).length);
    }
}

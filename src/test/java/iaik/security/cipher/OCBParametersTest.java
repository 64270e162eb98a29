/*
 * Covers OCB's detached-tag spec and its AlgorithmParameters. One test encrypts an RFC 7253 vector
 * so that the tag ends up in the parameters instead of the output. It then decrypts with the tag
 * supplied by constructor, by parameters and by setTag. The others round-trip DER encodings, check
 * the process-wide switch for writing the default tag length, refuse malformed encodings and
 * foreign spec classes, and check spec defaults and tag-length limits.
 */
package iaik.security.cipher;

import static iaik.security.cipher.CipherTestSupport.IAIK_PROVIDER;
import static iaik.security.cipher.CipherTestSupport.counting;
import static iaik.security.cipher.CipherTestSupport.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * OCB with a detached tag (OCBCMSParameterSpec), and the OCB parameters with their DER form.
 */
public class OCBParametersTest {

    private static final SecretKeySpec KEY = new SecretKeySpec(counting(16, 0), "AES");

    private static final byte[] NONCE = hex("BBAA99887766554433221100");

    /**
     * Decodes to NONCE with tag length 16; DER_12 carries tag length 12, and DER_16_EXPLICIT
     * carries 16 written out.
     */
    private static final String DER_16 = "300E040CBBAA99887766554433221100";

    private static final String DER_12 = "3011040CBBAA9988776655443322110002010C";

    private static final String DER_16_EXPLICIT = "3011040CBBAA99887766554433221100020110";

    private static AlgorithmParameters parameters() throws Exception {
        return AlgorithmParameters.getInstance("OCB", IAIK_PROVIDER);
    }

    @Test
    public void keepsTheTagApartFromTheCiphertext() throws Exception {
        byte[] aad = counting(16, 0);
        byte[] plain = counting(16, 0);
        byte[] rfc = hex("571D535B60B277188BE5147170A9A22C3AD7A4FF3835B8C5701C1CCEC8FC3358");
        byte[] nonce = NONCE.clone();
        // Last nonce byte 4 with 16-byte AAD and plaintext is the vector whose inline output is
        // rfc: 16 ciphertext bytes, then the 16-byte tag.
        nonce[11] = 4;
        Cipher cipher = Cipher.getInstance("AES/OCB/NoPadding", IAIK_PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new OCBCMSParameterSpec(aad, nonce, 16));
        byte[] encrypted = cipher.doFinal(plain);
        // With the CMS spec, doFinal returns the ciphertext without the tag.
        assertArrayEquals(Arrays.copyOf(rfc, 16), encrypted);
        AlgorithmParameters params = cipher.getParameters();
        // The tag is read back through getParameters, which must hand back the CMS subclass.
        OCBParameterSpec spec = params.getParameterSpec(OCBParameterSpec.class);
        assertTrue(spec instanceof OCBCMSParameterSpec);
        byte[] tag = spec.getTag();
        assertArrayEquals(Arrays.copyOfRange(rfc, 16, 32), tag);

        // Decryption gets the tag three ways: in the constructor, inside the encryption's
        // parameters, and through setTag after construction.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBCMSParameterSpec(aad, nonce, tag));
        assertArrayEquals(plain, cipher.doFinal(encrypted));
        cipher.init(Cipher.DECRYPT_MODE, KEY, params);
        assertArrayEquals(plain, cipher.doFinal(encrypted));
        OCBCMSParameterSpec later = new OCBCMSParameterSpec(aad, nonce);
        later.setTag(tag);
        cipher.init(Cipher.DECRYPT_MODE, KEY, later);
        assertArrayEquals(plain, cipher.doFinal(encrypted));
        // a shorter detached tag before an inline one: the reused cipher must not bring it back
        cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBCMSParameterSpec(aad, nonce, new byte[8]));
        // The inline spec expects the tag appended, so the full 32-byte rfc decrypts, and it does
        // so twice because doFinal resets to the same state.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBParameterSpec(aad, nonce, 16));
        assertArrayEquals(plain, cipher.doFinal(rfc));
        assertArrayEquals(plain, cipher.doFinal(rfc));

        byte[] wrongTag = tag.clone();
        // One flipped tag bit must fail the check; catching BadPaddingException also covers its
        // AEADBadTagException subclass.
        wrongTag[5] ^= 1;
        cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBCMSParameterSpec(aad, nonce, wrongTag));
        try {
            cipher.doFinal(encrypted);
            fail("changed tag");
        } catch (BadPaddingException expected) {
        }
        try {
            // A CMS spec that gives only a tag length has no tag to verify, so decryption init is
            // refused.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new OCBCMSParameterSpec(aad, nonce, 16));
            fail("decryption without a tag");
        } catch (InvalidAlgorithmParameterException expected) {
        }
    }

    @Test
    public void encodesAndDecodesDer() throws Exception {
        String[] encodings = { DER_16, DER_12, DER_16_EXPLICIT };
        int[] tagLengths = { 16, 12, 16 };
        for (int i = 0; i < encodings.length; i++) {
            AlgorithmParameters params = parameters();
            params.init(hex(encodings[i]));
            OCBParameterSpec spec = params.getParameterSpec(OCBParameterSpec.class);
            assertArrayEquals(NONCE, spec.getNonce());
            assertEquals(tagLengths[i], spec.getTagLength());
            // Re-encoding must reproduce the input bytes, so an explicit 16 stays explicit.
            assertArrayEquals(encodings[i], hex(encodings[i]), params.getEncoded());
        }

        AlgorithmParameters params = parameters();
        params.init(new OCBParameterSpec(null, NONCE, 12));
        assertArrayEquals(hex(DER_12), params.getEncoded());
        params = parameters();
        // A bare IvParameterSpec means the default tag length 16, encoded without it like DER_16.
        params.init(new IvParameterSpec(NONCE));
        assertArrayEquals(hex(DER_16), params.getEncoded());
        assertArrayEquals(NONCE, params.getParameterSpec(IvParameterSpec.class).getIV());
        // The switch is static and process-wide, so the finally block restores it for other tests.
        OCBParameters.setIncludeDefaultTagLengthInEncding(true);
        try {
            // Parameters initialised before the switch still encode without the tag length, while
            // fresh ones initialised after it write it out.
            assertArrayEquals(hex(DER_16), params.getEncoded());
            params = parameters();
            params.init(new IvParameterSpec(NONCE));
            assertArrayEquals(hex(DER_16_EXPLICIT), params.getEncoded());
        } finally {
            OCBParameters.setIncludeDefaultTagLengthInEncding(false);
        }
        String text = params.toString();
        assertTrue(text, text.contains("AAD: null") && text.contains("nonce: BB:AA:99")
            && text.contains("tagLength: 16"));
    }

    @Test
    public void refusesBadDerAndOtherSpecClasses() throws Exception {
        String[] bad = { "040CBBAA99887766554433221100", "3014040CBBAA9988776655443322110002010C02010C",
            "3011040CBBAA99887766554433221100020111", "300E040CBBAA998877665544332211",
            "3080040CBBAA998877665544332211000000" };
        for (String der : bad) {
            try {
                // Each malformed encoding must fail with IOException rather than be accepted in
                // part.
                parameters().init(hex(der));
                fail(der);
            } catch (IOException expected) {
            }
        }
        AlgorithmParameters params = parameters();
        params.init(hex(DER_16));
        try {
            // A spec class unrelated to OCB is refused with InvalidParameterSpecException.
            params.getParameterSpec(PBEParameterSpec.class);
            fail("PBEParameterSpec");
        } catch (InvalidParameterSpecException expected) {
        }
    }

    @Test
    public void specsDefaultAndCheckTheirLengths() throws Exception {
        OCBParameterSpec first = new OCBParameterSpec();
        // The no-argument spec draws a 12-byte nonce and defaults the tag to 16 bytes; two such
        // specs should differ.
        assertEquals(12, first.getNonce().length);
        assertEquals(16, first.getTagLength());
        assertNotEquals(Arrays.toString(first.getNonce()),
            Arrays.toString(new OCBParameterSpec().getNonce()));
        first.setTagLength(8);
        assertEquals(8, first.getTagLength());
        int[] badTagLengths = { 0, 17 };
        for (int tagLength : badTagLengths) {
            try {
                first.setTagLength(tagLength);
                fail("tag length " + tagLength);
            } catch (InvalidAlgorithmParameterException expected) {
            }
        }
        // A refused setTagLength leaves the earlier value of 8 in place.
        assertEquals(8, first.getTagLength());
        assertTrue(first.toString().contains("tagLength: 8"));
    }
}

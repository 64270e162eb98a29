/*
 * Checks the provider's 256-bit-block Rijndael against known answers for three key lengths and
 * through PKCS5 padding and streaming. It then checks AES against the FIPS-197 answer and SunJCE,
 * and finally the refusal of bad keys and partial blocks. Every encryption is decrypted back with
 * the same key.
 */
package iaik.security.cipher;

import static iaik.security.cipher.CipherTestSupport.IAIK_PROVIDER;
import static iaik.security.cipher.CipherTestSupport.counting;
import static iaik.security.cipher.CipherTestSupport.hex;
import static iaik.security.cipher.CipherTestSupport.inPieces;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Rijndael with a 256-bit block, and the 128-bit Rijndael (AES) over the same tables.
 */
public class RijndaelTest {

    @Test
    public void rijndael256GivesTheKnownAnswers() throws Exception {
        String[] answers = {
            "21C89C4A7AE37F185597362E5D20485F6144AFED71BD4A798688662E6CDE7DC4",
            "D4CC0B070EBEBD98FFA1C28E40BFFA5DB8BDB8FB5BFB6CCF23AF2C1608967ACC",
            "623D2BD4CA3796DC3D02ECF2F37FB637FD3DA58509CEBB67AB9265B04DB51E7D" };
        byte[] plain = counting(32, 0);
        Cipher cipher = Cipher.getInstance("Rijndael-256/ECB/NoPadding", IAIK_PROVIDER);
        // The block is 32 bytes, twice the AES block.
        assertEquals(32, cipher.getBlockSize());
        for (int i = 0; i < answers.length; i++) {
            // Keys of 16, 24 and 32 bytes, counting from 0, match the three answers in order.
            SecretKeySpec key = new SecretKeySpec(counting(16 + 8 * i, 0), "Rijndael-256");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            assertArrayEquals(hex(answers[i]), cipher.doFinal(plain));
            cipher.init(Cipher.DECRYPT_MODE, key);
            assertArrayEquals(plain, cipher.doFinal(hex(answers[i])));
        }
    }

    @Test
    public void rijndael256PadsAndStreamsSeveralBlocks() throws Exception {
        SecretKeySpec key = new SecretKeySpec(counting(32, 0), "Rijndael-256");
        Cipher cipher = Cipher.getInstance("Rijndael-256/ECB/PKCS5Padding", IAIK_PROVIDER);
        byte[] block = hex("623D2BD4CA3796DC3D02ECF2F37FB637FD3DA58509CEBB67AB9265B04DB51E7D");
        // Lengths 0, 35 and 70 pad to 32, 64 and 96 bytes: a full padding block is added even for
        // empty input.
        for (int length = 0; length <= 70; length += 35) {
            byte[] plain = counting(length, 0);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(plain);
            assertEquals(32 * (length / 32 + 1), encrypted.length);
            // Piece sizes 1, 5, 17 and 33 cross block edges, and 33 is more than a whole block in
            // one update.
            assertArrayEquals(encrypted, inPieces(cipher, plain, 1, 5, 17, 33));
            cipher.init(Cipher.DECRYPT_MODE, key);
            assertArrayEquals(plain, cipher.doFinal(encrypted));
            assertArrayEquals(plain, inPieces(cipher, encrypted, 3, 31, 40));
        }
        // Two equal blocks encrypt alike in ECB, to the known answer.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // block is answers[2], with the same key and plaintext, so one full block comes back from
        // update at once.
        assertArrayEquals(block, cipher.update(counting(32, 0)));
        // doFinal adds a padding block after the second copy, so only the first 32 bytes are
        // compared.
        assertArrayEquals(block, Arrays.copyOf(cipher.doFinal(counting(32, 0)), 32));
    }

    @Test
    public void aesGivesTheFips197Answer() throws Exception {
        SecretKeySpec key = new SecretKeySpec(counting(16, 0), "AES");
        // FIPS-197 AES-128 vector, with key bytes 00 to 0F.
        byte[] plain = hex("00112233445566778899AABBCCDDEEFF");
        byte[] answer = hex("69C4E0D86A7B0430D8CDB78070B4C55A");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", IAIK_PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        assertArrayEquals(answer, cipher.doFinal(plain));
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(plain, cipher.doFinal(answer));
        // 192- and 256-bit keys are checked against SunJCE over 50 padded bytes.
        for (int keyLength = 24; keyLength <= 32; keyLength += 8) {
            key = new SecretKeySpec(counting(keyLength, 9), "AES");
            Cipher jdk = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, key);
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", IAIK_PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            assertArrayEquals(jdk.doFinal(counting(50, 3)), cipher.doFinal(counting(50, 3)));
        }
    }

    @Test
    public void refusesBadKeysAndPartialBlocks() throws Exception {
        Cipher cipher = Cipher.getInstance("Rijndael-256/ECB/NoPadding", IAIK_PROVIDER);
        try {
            // 20 bytes is not a valid Rijndael key length.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[20], "Rijndael-256"));
            fail("20-byte key");
        } catch (InvalidKeyException expected) {
        }
        // A 16-byte key works with the 32-byte block, since key and block lengths are independent.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "Rijndael-256"));
        try {
            // 40 bytes is one block and 8 more, which NoPadding refuses.
            cipher.doFinal(new byte[40]);
            fail("partial block without padding");
        } catch (IllegalBlockSizeException expected) {
        }
    }
}

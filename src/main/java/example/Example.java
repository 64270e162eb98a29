/*
 * Runs a round trip over three inputs, from empty to longer than one block, through two ciphers of
 * the IAIK provider: Triple DES in CBC mode with padding, and AES in OCB mode with associated
 * data. For each input and cipher it encrypts, then decrypts with the same key, and prints the
 * plaintext, the ciphertext as hex and the decrypted text on one line. A mismatch between the
 * first and last text on a line shows a failed round trip.
 */
package example;

import iaik.security.cipher.OCBParameterSpec;
import iaik.security.provider.IAIK;

import java.nio.charset.StandardCharsets;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts a few inputs through the provider, with DESede/CBC/PKCS5Padding and with
 * AES/OCB/NoPadding, and prints what came back.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Provider provider = IAIK.getInstance();
        String[] inputs = { "", "Hello", "A message longer than one block of either cipher." };
        // Key bytes 0x01 to 0x18: 24 bytes, the three-key form of DESede.
        SecretKeySpec desKey = new SecretKeySpec(bytes(24, 1), "DESede");
        SecretKeySpec aesKey = new SecretKeySpec(bytes(16, 0), "AES");
        byte[] aad = "header".getBytes(StandardCharsets.UTF_8);

        for (int i = 0; i < inputs.length; i++) {
            byte[] plain = inputs[i].getBytes(StandardCharsets.UTF_8);

            Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding", provider);
            des.init(Cipher.ENCRYPT_MODE, desKey);
            byte[] encrypted = des.doFinal(plain);
            // CBC decryption needs the IV used for encryption, so it is read back from the cipher
            // after the encrypting init and doFinal.
            des.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(des.getIV()));
            print("DESede/CBC/PKCS5Padding", plain, encrypted, des.doFinal(encrypted));

            Cipher ocb = Cipher.getInstance("AES/OCB/NoPadding", provider);
            // Built once per iteration and passed to both inits, so decryption gets the same
            // associated data and the same 12-byte value 0xA0..0xAB that encryption used.
            OCBParameterSpec spec = new OCBParameterSpec(aad, bytes(12, 0xA0), 16);
            ocb.init(Cipher.ENCRYPT_MODE, aesKey, spec);
            encrypted = ocb.doFinal(plain);
            ocb.init(Cipher.DECRYPT_MODE, aesKey, spec);
            print("AES/OCB/NoPadding", plain, encrypted, ocb.doFinal(encrypted));
        }
    }

    /**
     * Returns length bytes counting up from first, each cast to a byte; for example, bytes(12,
     * 0xA0) is 0xA0, 0xA1, ..., 0xAB.
     */
    private static byte[] bytes(int length, int first) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (first + i);
        }
        return result;
    }

    private static void print(String transformation, byte[] plain, byte[] encrypted,
            byte[] decrypted) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < encrypted.length; i++) {
            // The mask gives two hex digits for negative bytes: (byte) 0xA0 prints as a0, not as
            // the sign-extended ffffffa0.
            hex.append(String.format("%02x", encrypted[i] & 0xff));
        }
        System.out.println(transformation + ": \"" + new String(plain, StandardCharsets.UTF_8)
                + "\" -> " + hex + " -> \"" + new String(decrypted, StandardCharsets.UTF_8)
                + "\"");
    }
}

/*
 * Supplies the provider under test, input builders and a streaming driver that the cipher tests
 * share. inPieces feeds data through update in chosen sizes and checks getOutputSize against every
 * chunk it gets back.
 */
package iaik.security.cipher;

import static org.junit.Assert.assertTrue;

import iaik.security.provider.IAIK;

import java.io.ByteArrayOutputStream;
import java.security.Provider;

import javax.crypto.Cipher;

/**
 * Helpers shared by the cipher tests.
 */
final class CipherTestSupport {

    static final Provider IAIK_PROVIDER = IAIK.getInstance();

    private CipherTestSupport() {
    }

    /**
     * Reads two hex digits per byte; an odd trailing digit is dropped because the length is halved
     * first.
     */
    static byte[] hex(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * Returns length bytes counting up from first.
     */
    static byte[] counting(int length, int first) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast wraps modulo 256, so counting(3, 0xFF) yields FF 00 01.
            result[i] = (byte) (first + i);
        }
        return result;
    }

    /**
     * Runs the input through update calls of the given sizes, in turn, then doFinal, checking
     * that getOutputSize leaves room for what each call writes.
     */
    static byte[] inPieces(Cipher cipher, byte[] input, int... sizes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        // Cycles through sizes, so sizes 1, 5 over 8 bytes give pieces 1, 5, 1, 1; empty input
        // skips straight to doFinal.
        for (int i = 0; offset < input.length; i++) {
            int n = Math.min(sizes[i % sizes.length], input.length - offset);
            int room = cipher.getOutputSize(n);
            byte[] part = cipher.update(input, offset, n);
            // update may return null when it holds all input back, so only real output is checked
            // and kept.
            if (part != null) {
                assertTrue(room >= part.length);
                out.write(part);
            }
            offset += n;
        }
        int room = cipher.getOutputSize(0);
        byte[] last = cipher.doFinal();
        assertTrue(room >= last.length);
        out.write(last);
        return out.toByteArray();
    }
}

package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * TripleDES implementation.
 */
final class TripleDesCipher extends SymmetricBlockCipherBase {

    /**
     * Saved copy of the IV words so that reset can restart the chain. Only words 0 and 1 carry IV
     * data.
     */
    private final int ivWords[] = new int[4];

    /**
     * Words 0-1 hold the block being processed. decryptBlock copies the unprocessed input into
     * words 2-3 because it becomes the next feedback after words 0-1 are overwritten.
     */
    private final int block[] = new int[4];

    private final DesEngine desEngine1 = new DesEngine();
    private final DesEngine desEngine2 = new DesEngine();
    private final DesEngine desEngine3 = new DesEngine();

    private int feedbackLeft;
    private int feedbackRight;

    TripleDesCipher() {
        super("DESede", 8, 8);
    }

    /**
     * Only modes 1 and 2 are accepted. Any other value sets mode to 0 and returns false, and
     * segmentSize is not consulted.
     */
    boolean setCipherMode(int mode, int segmentSize) {
        if ((mode != 1) && (mode != 2)) {
            this.cipherMode = 0;
            return false;
        }

        this.cipherMode = mode;
        return true;
    }

    /**
     * setCipherMode must run first, because cipherMode decides below whether an IV is set up.
     */
    void initWithSpec(int opMode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {

        byte keyBytes[] = key.getEncoded();
        if (!key.getFormat().equals("RAW")
                || (keyBytes.length != 16)
                        && (keyBytes.length != 24)) {

            throw new InvalidKeyException("Key must be RAW and 16 or 24 bytes long!");
        }

        // A 16-byte key reuses its first 8 bytes as the third DES key, and a 24-byte key supplies
        // three independent keys.
        SecretKey des1Key = new SecretKey(keyBytes, 0, 8, "DES");
        SecretKey des2Key = new SecretKey(keyBytes, 8, 8, "DES");
        SecretKey des3Key = (keyBytes.length == 24)
                ? new SecretKey(keyBytes, 16, 8, "DES")
                : des1Key;

        // opMode 1 runs engine modes 1,2,1 with keys 1,2,3. Any other value runs the inverse:
        // modes 2,1,2 with keys 3,2,1.
        if (opMode == 1) {
            desEngine1.init(1, des1Key, params, random);
            desEngine2.init(2, des2Key, params, random);
            desEngine3.init(1, des3Key, params, random);
        } else {
            desEngine1.init(2, des3Key, params, random);
            desEngine2.init(1, des2Key, params, random);
            desEngine3.init(2, des1Key, params, random);
        }

        // mode 2 chains blocks (CBC)
        if (cipherMode == 2) {
            iv = createIV(opMode, params, random, 8);

            CryptoUtils.squashBytesToInts(iv, 0, block, 0, 2);
            System.arraycopy(block, 0, ivWords, 0, block.length);
            feedbackLeft = block[0];
            feedbackRight = block[1];
        } else {
            iv = null;
        }
    }

    void resetState() {
        desEngine1.reset();
        desEngine2.reset();
        desEngine3.reset();

        if (cipherMode == 2) {
            // Restores the feedback words from the saved IV so that the next block starts a fresh
            // chain.
            System.arraycopy(ivWords, 0, block, 0, block.length);
            feedbackLeft = block[0];
            feedbackRight = block[1];
        }
    }

    void encryptBlock(byte in[], int inOff, int inLen, byte out[], int outOff) {
        CryptoUtils.squashBytesToInts(in, inOff, block, 0, 2);

        if (cipherMode == 2) {
            // CBC encryption: the previous ciphertext is XORed in before the DES passes, and the
            // output words become the next feedback.
            block[0] ^= feedbackLeft;
            block[1] ^= feedbackRight;

            DesEngine.initialPermutation(block);
            desEngine1.processBlock(block);
            desEngine2.processBlock(block);
            desEngine3.processBlock(block);
            DesEngine.finalPermutation(block);

            feedbackLeft = block[0];
            feedbackRight = block[1];
        } else {
            DesEngine.initialPermutation(block);
            desEngine1.processBlock(block);
            desEngine2.processBlock(block);
            desEngine3.processBlock(block);
            DesEngine.finalPermutation(block);
        }

        CryptoUtils.spreadIntsToBytes(block, 0, out, outOff, 2);
    }

    void decryptBlock(byte in[], int inOff, int inLen, byte out[], int outOff) {
        CryptoUtils.squashBytesToInts(in, inOff, block, 0, 2);

        if (cipherMode == 2) {
            block[2] = block[0];
            block[3] = block[1];

            // The initial and final permutations are applied once around all three engine passes.
            // Between passes, a final permutation followed by an initial permutation would cancel
            // out.
            DesEngine.initialPermutation(block);
            desEngine1.processBlock(block);
            desEngine2.processBlock(block);
            desEngine3.processBlock(block);
            DesEngine.finalPermutation(block);

            // CBC decryption: the previous ciphertext is XORed in after the DES passes, and the
            // saved input words from block[2..3] become the next feedback.
            block[0] ^= feedbackLeft;
            block[1] ^= feedbackRight;
            feedbackLeft = block[2];
            feedbackRight = block[3];
        } else {
            DesEngine.initialPermutation(block);
            desEngine1.processBlock(block);
            desEngine2.processBlock(block);
            desEngine3.processBlock(block);
            DesEngine.finalPermutation(block);
        }

        CryptoUtils.spreadIntsToBytes(block, 0, out, outOff, 2);
    }

    /**
     * Reports 168 for every key, including 16-byte keys.
     */
    int checkKeySize(Key key) throws InvalidKeyException {
        return 168;
    }
}

/*
 * Shared ECB layer for the word-based block ciphers. A subclass supplies key expansion and
 * in-place encryption and decryption of state; this class handles the key format check, conversion
 * between bytes and words, and wiping. initWithSpec must run before any block call, because it
 * computes the round keys the subclass reads. clear wipes state, and subclasses extend it to wipe
 * their keys. newInstance gives other code a fresh, unkeyed engine of the same class.
 */
package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A block cipher that works on its block as big-endian words in {@link #state}, in ECB (mode 1)
 * only; the other modes wrap it.
 */
abstract class BlockCipherBase extends SymmetricBlockCipherBase {

    /**
     * One block as big-endian words.
     */
    protected int[] state;

    /**
     * @param algorithm the algorithm name
     * @param sizeCode the block is 16 &lt;&lt; sizeCode bytes: 0 for 128 bits, 1 for 256 bits
     */
    BlockCipherBase(String algorithm, int sizeCode) {
        // Passes 16 << sizeCode for both sizes: 16 bytes for code 0, 32 bytes for code 1.
        super(algorithm, 16 << sizeCode, 16 << sizeCode);
        // Four bytes per word: 4 words for a 16-byte block, 8 words for a 32-byte block.
        state = new int[blockSize / 4];
    }

    /**
     * Computes the round keys for mode 1 (encryption) or 2 (decryption).
     *
     * @exception InvalidKeyException if the key has a length the cipher does not take
     */
    protected abstract void expandKey(int mode, byte[] key) throws InvalidKeyException;

    /**
     * Encrypts {@link #state} in place.
     */
    protected abstract void encryptBlock();

    /**
     * Decrypts {@link #state} in place.
     */
    protected abstract void decryptBlock();

    /**
     * Only ECB (mode 1) is taken.
     */
    boolean setCipherMode(int mode, int segmentSize) {
        // Any other mode is refused through the false result, and cipherMode stays unchanged.
        if (mode != 1) {
            return false;
        }
        cipherMode = mode;
        return true;
    }

    /**
     * Wipes the old round keys and computes new ones for opMode. ECB takes no parameters, so
     * those of a wrapping mode are passed over.
     */
    void initWithSpec(int opMode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException {
        byte[] encoded = key.getEncoded();
        // Only raw key bytes are taken, and a key without an encoding is refused before the old
        // key data is wiped.
        if (!"RAW".equals(key.getFormat()) || encoded == null) {
            throw new InvalidKeyException("Key must be a RAW key!");
        }
        // clear runs before expandKey, so the previous block data is already gone, and in
        // Rijndael128Cipher the previous round keys too, even when the new key is rejected.
        clear();
        expandKey(opMode, encoded);
    }

    /**
     * ECB keeps nothing between blocks; the last block is wiped from {@link #state}.
     */
    void resetState() {
        CryptoUtils.zeroBlock(state);
    }

    void encryptBlock(byte[] in, int inOff, int length, byte[] out, int outOff) {
        // length is not used here: one whole block of state.length words is always read and
        // written.
        CryptoUtils.squashBytesToInts(in, inOff, state, 0, state.length);
        encryptBlock();
        CryptoUtils.spreadIntsToBytes(state, 0, out, outOff, state.length);
    }

    void decryptBlock(byte[] in, int inOff, int length, byte[] out, int outOff) {
        CryptoUtils.squashBytesToInts(in, inOff, state, 0, state.length);
        decryptBlock();
        CryptoUtils.spreadIntsToBytes(state, 0, out, outOff, state.length);
    }

    /**
     * Returns a new, unkeyed cipher of the same class.
     */
    BlockCipherBase newInstance() {
        try {
            // Needs a no-argument constructor in the subclass; if there is none, the failure
            // surfaces as an IllegalStateException.
            return getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + getClass().getName(), e);
        }
    }

    /**
     * Wipes the block data.
     */
    public void clear() {
        CryptoUtils.zeroBlock(state);
    }
}

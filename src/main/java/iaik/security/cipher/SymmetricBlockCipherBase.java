/*
 * Runs one encryption or decryption over block transforms that a subclass supplies. init records
 * the direction and empties the buffer. update joins the buffered bytes with the new input,
 * transforms whole blocks and keeps the rest. doFinal transforms everything left, adds or strips
 * padding, then marks the state so that the next update, doFinal or updateAAD first calls
 * resetState. A subclass must therefore keep what it had after init ready to restore, and may
 * override encryptFinal, decryptFinal and getOutputSize where its mode ends differently.
 */
package iaik.security.cipher;

import iaik.security.random.SecRandom;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base of the ciphers and cipher modes of this package. A subclass transforms blocks; this class
 * runs an operation for the JCA: it buffers input between update and doFinal, adds and removes
 * PKCS#5 padding, and restores the state after init (resetState) when a cipher is used again
 * after doFinal. Operation modes are 1 (encrypt) and 2 (decrypt).
 */
abstract class SymmetricBlockCipherBase {

    /**
     * buffer is only ever replaced by new arrays and never written in place, so this one empty
     * array can serve every cipher.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * Used to look up AlgorithmParameters in getParameters and in exception messages.
     */
    private final String algorithm;

    /**
     * Only reported through getKeyLength; checkKeySize goes by the key's encoding instead.
     */
    private final int keyLength;

    /**
     * Bytes that one block call takes: the cipher block, or the segment in CFB. -1 while unknown.
     */
    int blockSize;

    /**
     * Cipher mode: 1 ECB, 2 CBC, 3 CFB, 10 OCB, 0 while none is set.
     */
    int cipherMode;

    /**
     * Whether unpadded data must be whole blocks. When false, the final call may carry a partial
     * block, and no padding is added or removed.
     */
    boolean blockAligned = true;

    /**
     * Whether the mode works as a stream: update holds no block back, and no padding applies.
     */
    boolean streamMode;

    /**
     * IV or nonce of the current operation, null when the mode takes none.
     */
    byte[] iv;

    /**
     * When true, doFinal pads on encryption and strips on decryption, and a decrypting update
     * holds its last whole block back.
     */
    private boolean padding;

    /**
     * True only for opMode 2, as set by init; it picks the block direction, the side that padding
     * applies to, and whether getOutputSize counts padding.
     */
    private boolean decrypting;

    /**
     * Input taken by update but not yet processed.
     */
    private byte[] buffer = EMPTY;

    /**
     * Set by doFinal: the next use restores the state after init first.
     */
    private boolean resetPending;

    /**
     * @param algorithm the algorithm name
     * @param blockSize the block size in bytes, -1 if a mode decides it later
     * @param keyLength the usual key length in bytes
     */
    SymmetricBlockCipherBase(String algorithm, int blockSize, int keyLength) {
        this.algorithm = algorithm;
        this.blockSize = blockSize;
        this.keyLength = keyLength;
    }

    String getAlgorithm() {
        return algorithm;
    }

    int getBlockSize() {
        return blockSize;
    }

    int getKeyLength() {
        return keyLength;
    }

    /**
     * Sets the cipher mode; segmentSize is a segment size where the mode has one, else ignored.
     *
     * @return false if this cipher does not support the mode
     */
    abstract boolean setCipherMode(int mode, int segmentSize) throws NoSuchAlgorithmException;

    /**
     * Switches PKCS#5 padding on or off.
     */
    void setPadding(boolean padding) {
        this.padding = padding;
    }

    /**
     * Accepts "NoPadding", and "PKCS5Padding" unless the mode is a stream mode.
     */
    boolean checkPadding(String padding) throws NoSuchPaddingException {
        // This never returns false: an unsupported name throws, so callers may ignore the result.
        // Case is ignored, as in engineSetPadding.
        if (padding.equalsIgnoreCase("NoPadding")
                || (!streamMode && padding.equalsIgnoreCase("PKCS5Padding"))) {
            return true;
        }
        throw new NoSuchPaddingException("Padding " + padding + " is not supported here.");
    }

    /**
     * Keys the cipher and sets up the mode for operation mode opMode.
     */
    abstract void initWithSpec(int opMode, Key key, AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException;

    /**
     * Initializes with the IvParameterSpec held by the parameters, or with none.
     */
    void initWithParams(int opMode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec spec = null;
        if (params != null) {
            try {
                // This fails when the parameters cannot give an IV form, and the failure is
                // rethrown as the exception type that init declares.
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        // A null params leaves spec null, so this behaves like an init without parameters.
        initWithSpec(opMode, key, spec, random);
    }

    /**
     * Returns the cipher to its state right after init, keeping key and IV.
     */
    abstract void resetState();

    byte[] getIV() {
        return iv;
    }

    /**
     * Returns the key size in bits.
     *
     * @exception InvalidKeyException if the key has no encoding
     */
    int checkKeySize(Key key) throws InvalidKeyException {
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("Key has no encoding!");
        }
        // There is no range check here. For example, a 24-byte encoding gives 192.
        return encoded.length * 8;
    }

    /**
     * Output sizes for inputLen new bytes with bufferedLen bytes held back. With process false:
     * how many of those bytes update processes now. With process and finalCall true: the most
     * output a call may give.
     */
    int getOutputSize(int inputLen, int bufferedLen, boolean process, boolean finalCall) {
        int total = inputLen + bufferedLen;
        if (process && finalCall) {
            // On a padded encryption a full block is always added when the input is aligned. With
            // 16-byte blocks, 20 bytes give 32 and 32 bytes give 48. Decryption returns the total
            // as an upper bound, since padding is stripped afterwards.
            return (padding && !decrypting) ? total + blockSize - total % blockSize : total;
        }
        // Only whole blocks count. With 16-byte blocks, 20 bytes give 16. process without
        // finalCall also lands here.
        return total - total % blockSize;
    }

    /**
     * Transforms one block of blockSize bytes.
     */
    abstract void encryptBlock(byte[] in, int inOff, int length, byte[] out, int outOff)
            throws IllegalBlockSizeException;

    abstract void decryptBlock(byte[] in, int inOff, int length, byte[] out, int outOff)
            throws IllegalBlockSizeException;

    /**
     * Transforms the last data, whole blocks here, one block a call.
     */
    void encryptFinal(byte[] in, int inOff, int length, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        // doFinal hands a partial block here only when blockAligned is false and padding is off.
        for (int i = 0; i < length; i += blockSize) {
            encryptBlock(in, inOff + i, blockSize, out, outOff + i);
        }
    }

    void decryptFinal(byte[] in, int inOff, int length, byte[] out, int outOff)
            throws IllegalBlockSizeException, BadPaddingException {
        for (int i = 0; i < length; i += blockSize) {
            decryptBlock(in, inOff + i, blockSize, out, outOff + i);
        }
    }

    /**
     * Returns the IV as parameters of this algorithm from any installed provider, or null when
     * there is no IV or no provider has such parameters.
     */
    AlgorithmParameters getParameters() {
        // Modes without an IV, such as ECB, report no parameters.
        if (iv == null) {
            return null;
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);
            params.init(new IvParameterSpec(iv));
            return params;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Takes associated data; only AEAD modes do.
     */
    protected void updateAAD2(byte[] input, int offset, int length) {
        // AEAD modes override this; every other cipher rejects AAD with an unchecked exception.
        throw new UnsupportedOperationException(algorithm + " in this mode takes no AAD.");
    }

    /**
     * Returns the IV of an IvParameterSpec, which must be length bytes unless length is -1. With
     * no parameters, an encryption (opMode 1) gets length random bytes.
     *
     * @exception InvalidAlgorithmParameterException for other parameters, an IV of another length,
     *                or a decryption without IV
     */
    byte[] createIV(int opMode, AlgorithmParameterSpec params, SecureRandom random, int length)
            throws InvalidAlgorithmParameterException {
        // A given IvParameterSpec is used even for encryption, and with length -1 any IV length
        // passes. For example, length 16 with an 8-byte IV throws.
        if (params instanceof IvParameterSpec) {
            byte[] result = ((IvParameterSpec) params).getIV();
            if (length != -1 && result.length != length) {
                throw new InvalidAlgorithmParameterException("IV must be " + length
                        + " bytes long!");
            }
            return result;
        }
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Expected an IvParameterSpec, not "
                    + params.getClass().getName());
        }
        // Only encryption may make its own IV. A caller reads it back through getIV or
        // getParameters to decrypt later.
        if (opMode != 1) {
            throw new InvalidAlgorithmParameterException("Decryption needs an IV!");
        }
        // The bytes come from the given SecureRandom, or from the shared default when random is
        // null.
        byte[] result = new byte[length];
        (random != null ? random : SecRandom.getDefault()).nextBytes(result);
        return result;
    }

    /**
     * Starts an operation: with params, from the spec that they hold, else from spec.
     */
    final void init(int opMode, Key key, AlgorithmParameterSpec spec, AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Any opMode other than 2 is treated as encryption; SymmetricCipherSpi passes only 1 or 2.
        decrypting = opMode == 2;
        // Input left from an earlier operation is dropped, and resetPending is cleared because
        // initWithSpec sets up a fresh state, so a later resetState would be redundant.
        buffer = EMPTY;
        resetPending = false;
        // When both are given, the AlgorithmParameters win and spec is ignored.
        if (params != null) {
            initWithParams(opMode, key, params, random);
        } else {
            initWithSpec(opMode, key, spec, random);
        }
    }

    /**
     * Returns the most output that update or doFinal gives for inputLen more bytes.
     */
    final int getOutputSize(int inputLen) {
        // This counts the buffered bytes too. After doFinal the buffer is already empty, so the
        // result holds for the next operation.
        return getOutputSize(inputLen, buffer.length, true, true);
    }

    /**
     * Takes associated data before any input.
     */
    final void updateAAD(byte[] input, int offset, int length) {
        // Resetting first makes AAD given after a doFinal start the next operation instead of
        // joining the finished one.
        restart();
        updateAAD2(input, offset, length);
    }

    /**
     * Processes what can be processed now, one block a call, and buffers the rest. A decryption
     * with padding holds back its last whole block for doFinal.
     *
     * @return the number of bytes written
     */
    final int update(byte[] in, int inOff, int inLen, byte[] out, int outOff)
            throws ShortBufferException {
        // After a doFinal, the state after init is restored before any new data is touched.
        restart();
        int n = getOutputSize(inLen, buffer.length, false, false);
        // When decrypting with padding and the held data fills whole blocks exactly, one block is
        // kept back because it may carry the padding that doFinal must strip. With 16-byte blocks
        // and 32 bytes in, 16 are written and 16 kept. With 40 bytes in, 32 are written and 8
        // kept. The n > 0 test keeps n from going negative.
        if (padding && decrypting && n > 0 && n == inLen + buffer.length) {
            n -= blockSize;
        }
        // This is checked before the buffer changes, so a ShortBufferException leaves the
        // operation as it was and the call can be retried with a larger array.
        if (out.length - outOff < n) {
            throw new ShortBufferException("Output needs " + n + " bytes!");
        }
        // Blocks are read from this copy, so out may be the same array as in without overwriting
        // unread input.
        byte[] data = join(in, inOff, inLen);
        try {
            for (int i = 0; i < n; i += blockSize) {
                if (decrypting) {
                    decryptBlock(data, i, blockSize, out, outOff + i);
                } else {
                    encryptBlock(data, i, blockSize, out, outOff + i);
                }
            }
        } catch (IllegalBlockSizeException e) {
            // update declares only ShortBufferException, so a block error from the subclass
            // surfaces as an unchecked ProviderException.
            throw new ProviderException(e);
        }
        // The tail kept is shorter than a block, or exactly one block when it was held back above.
        buffer = Arrays.copyOfRange(data, n, data.length);
        return n;
    }

    /**
     * Processes the buffered and the given input to the end, adding or removing padding. The
     * cipher is restored to its state after init when it is next used.
     *
     * @return the number of bytes written
     */
    final int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        restart();
        // max includes padding on encryption and is required even when decryption later strips
        // bytes. For example, decrypting 32 bytes needs 32 bytes of room, though at most 31 are
        // written.
        int max = getOutputSize(inLen);
        if (out.length - outOff < max) {
            throw new ShortBufferException("Output needs " + max + " bytes!");
        }
        byte[] data = join(in, inOff, inLen);
        // The buffer is cleared and a reset is scheduled before any check below, so even when this
        // call throws, the next call starts fresh from the state after init.
        buffer = EMPTY;
        resetPending = true;
        int length = data.length;
        if (padding && !decrypting) {
            // pad is always 1 to blockSize, and each pad byte holds that count. With 16-byte
            // blocks, 20 bytes get 12 bytes of 12, and 16 bytes get a full block of 16.
            int pad = blockSize - length % blockSize;
            data = Arrays.copyOf(data, length + pad);
            Arrays.fill(data, length, length + pad, (byte) pad);
            length += pad;
        } else if ((padding || blockAligned) && length % blockSize != 0) {
            throw new IllegalBlockSizeException("Input must be a multiple of " + blockSize
                    + " bytes!");
        }
        // With this class's getOutputSize, max equals length here, so result is filled exactly.
        byte[] result = new byte[max];
        if (decrypting) {
            decryptFinal(data, 0, length, result, 0);
        } else {
            encryptFinal(data, 0, length, result, 0);
        }
        // Stripping relies on length being a nonzero multiple of blockSize, which the check above
        // ensures for padded decryption.
        if (padding && decrypting) {
            max -= padLength(result, max);
        }
        // Output is staged in result, so out stays untouched when padLength throws.
        System.arraycopy(result, 0, out, outOff, max);
        return max;
    }

    /**
     * Returns the number of PKCS#5 padding bytes at the end of the first length bytes.
     */
    private int padLength(byte[] data, int length) throws BadPaddingException {
        // A zero length gives pad 0, which counts as bad. The pad must be 1 to blockSize, and each
        // of the last pad bytes must equal it. With 16-byte blocks, a tail of 04 04 04 04 strips
        // 4, while 03 04 is rejected.
        int pad = (length > 0) ? data[length - 1] & 0xff : 0;
        boolean bad = pad == 0 || pad > blockSize;
        for (int i = 1; !bad && i <= pad; i++) {
            bad = data[length - i] != (byte) pad;
        }
        if (bad) {
            throw new BadPaddingException("Invalid padding!");
        }
        return pad;
    }

    /**
     * Runs resetState if doFinal ended the last operation.
     */
    private void restart() {
        // The flag is cleared only after resetState returns, so if resetState throws, the next
        // call tries again.
        if (resetPending) {
            resetState();
            resetPending = false;
        }
    }

    /**
     * Returns the buffered bytes followed by length bytes of in.
     */
    private byte[] join(byte[] in, int offset, int length) {
        // This always returns a new array, so slices of it can become the buffer without sharing
        // storage with in.
        byte[] data = Arrays.copyOf(buffer, buffer.length + length);
        // Skipping the copy for length 0 lets in be null when no input is given, since arraycopy
        // rejects a null source.
        if (length > 0) {
            System.arraycopy(in, offset, data, buffer.length, length);
        }
        return data;
    }
}

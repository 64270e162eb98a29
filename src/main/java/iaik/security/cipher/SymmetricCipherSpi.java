/*
 * Adapts the javax.crypto.Cipher SPI to this package's ciphers. Each engine call goes to the
 * current cipher, with opmodes mapped to 1 or 2, and the array-returning forms are built on the
 * offset-based update and doFinal. engineSetMode either reuses the base cipher or builds a new CFB
 * or OCB wrapper over it, and only a cipher that accepts the mode becomes the target.
 * engineSetPadding acts on the current cipher, so the mode must be set before the padding;
 * Cipher.getInstance with a full transformation does that.
 */
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Hands the calls of javax.crypto.Cipher to a cipher of this package. It starts as the
 * algorithm's cipher in ECB with PKCS#5 padding; setting the mode CFB, CFBn (n bits a segment) or
 * OCB wraps that cipher in the mode.
 */
public abstract class SymmetricCipherSpi extends CipherSpi {

    /**
     * The algorithm's own cipher.
     */
    private final SymmetricBlockCipherBase base;

    /**
     * The cipher that calls go to: base, or a mode over it.
     */
    private SymmetricBlockCipherBase cipher;

    SymmetricCipherSpi(SymmetricBlockCipherBase base) {
        this.base = base;
        this.cipher = base;
        // This sets padding on base only; a mode cipher made later by engineSetMode has its own
        // flag.
        base.setPadding(true);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // A fixed locale keeps names such as "cfb" matching under every default locale.
        String name = mode.toUpperCase(Locale.ENGLISH);
        SymmetricBlockCipherBase modeCipher = base;
        int number;
        // A value of -1 lets the mode choose its default segment.
        int segment = -1;
        if (name.equals("ECB")) {
            number = 1;
        } else if (name.equals("CBC")) {
            number = 2;
        } else if (name.equals("OCB")) {
            number = 10;
            modeCipher = new OCBCipher(base);
        } else if (name.startsWith("CFB")) {
            number = 3;
            if (name.length() > 3) {
                segment = segmentBytes(name.substring(3));
            }
            modeCipher = new CFBCipher(base);
        } else {
            throw new NoSuchAlgorithmException("Mode " + mode + " is not supported!");
        }
        // ECB and CBC configure base itself. A false result throws before the assignment below, so
        // the earlier target stays in use.
        if (!modeCipher.setCipherMode(number, segment)) {
            throw new NoSuchAlgorithmException(base.getAlgorithm() + " does not support mode "
                    + mode);
        }
        cipher = modeCipher;
    }

    /**
     * Returns the bytes of a CFB segment given in bits: a multiple of 8, at most the block.
     */
    private int segmentBytes(String bits) throws NoSuchAlgorithmException {
        int n;
        try {
            n = Integer.parseInt(bits);
        } catch (NumberFormatException e) {
            n = 0;
        }
        // A non-numeric suffix counts as 0 and is rejected. With 16-byte blocks, CFB8 gives 1 and
        // CFB128 gives 16, while CFB12 and CFB136 are rejected.
        if (n <= 0 || n % 8 != 0 || n / 8 > base.getBlockSize()) {
            throw new NoSuchAlgorithmException("Invalid CFB segment size: " + bits);
        }
        return n / 8;
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        cipher.checkPadding(padding);
        // Reaching here means the name was NoPadding or PKCS5Padding, and only PKCS5Padding turns
        // padding on.
        cipher.setPadding(padding.equalsIgnoreCase("PKCS5Padding"));
    }

    protected int engineGetBlockSize() {
        return cipher.getBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.getOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        byte[] iv = cipher.getIV();
        // The clone keeps callers from changing the IV the cipher holds.
        return (iv == null) ? null : iv.clone();
    }

    protected AlgorithmParameters engineGetParameters() {
        return cipher.getParameters();
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        try {
            // A parameter failure, such as a decryption that needs an IV it was not given, is
            // reported as InvalidKeyException, since this overload declares only that.
            cipher.init(operation(opmode), key, null, null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(operation(opmode), key, params, null, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(operation(opmode), key, null, params, random);
    }

    /**
     * Maps the Cipher operation to the ciphers' 1 (encrypt) or 2 (decrypt).
     */
    private static int operation(int opmode) {
        // WRAP_MODE therefore encrypts and UNWRAP_MODE decrypts.
        return (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) ? 2 : 1;
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // The array is sized by the largest output a call may give, then trimmed to the bytes
        // actually written.
        byte[] output = new byte[cipher.getOutputSize(inputLen)];
        try {
            return Arrays.copyOf(output, cipher.update(input, inputOffset, inputLen, output, 0));
        } catch (ShortBufferException e) {
            throw new ProviderException(e);
        }
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws ShortBufferException {
        return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // Trimming drops the room that was reserved for padding that decryption stripped.
        byte[] output = new byte[cipher.getOutputSize(inputLen)];
        try {
            return Arrays.copyOf(output, cipher.doFinal(input, inputOffset, inputLen, output, 0));
        } catch (ShortBufferException e) {
            throw new ProviderException(e);
        }
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected void engineUpdateAAD(byte[] src, int offset, int len) {
        cipher.updateAAD(src, offset, len);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return cipher.checkKeySize(key);
    }
}

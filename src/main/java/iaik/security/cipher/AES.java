/*
 * Plugs the 128-bit-block Rijndael engine into the shared JCA cipher base.
 */
package iaik.security.cipher;

/**
 * The JCA cipher AES, Rijndael with a 128-bit block, and 16-, 24- or 32-byte keys.
 */
public final class AES extends SymmetricCipherSpi {

    public AES() {
        super(new Rijndael128Cipher());
    }
}

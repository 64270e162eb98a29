package iaik.security.cipher;

/**
 * The JCA cipher Rijndael with a 256-bit block ("Rijndael-256") and 16-, 24- or 32-byte keys.
 */
public final class Rijndael256 extends SymmetricCipherSpi {

    public Rijndael256() {
        super(new Rijndael256Cipher());
    }
}

/*
 * Plugs the Triple DES engine into the shared JCA cipher base.
 */
package iaik.security.cipher;

/**
 * The JCA cipher Triple DES (DESede) with 16- or 24-byte keys.
 */
public final class DESede extends SymmetricCipherSpi {

    public DESede() {
        super(new TripleDesCipher());
    }
}

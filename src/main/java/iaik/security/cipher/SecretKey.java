/*
 * Keeps its own copy of the key bytes with format RAW, so later changes to the caller's array
 * never reach the key, and getEncoded hands out copies that cannot alter it.
 */
package iaik.security.cipher;

/**
 * A RAW secret key holding a copy of part of a byte array.
 */
final class SecretKey implements javax.crypto.SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    private final String algorithm;

    /**
     * Copies length bytes from offset of key.
     */
    SecretKey(byte[] key, int offset, int length, String algorithm) {
        // A negative length fails here, and a range outside key fails in the arraycopy below,
        // before any field is set.
        this.key = new byte[length];
        System.arraycopy(key, offset, this.key, 0, length);
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    /**
     * Returns a copy of the key bytes.
     */
    public byte[] getEncoded() {
        return key.clone();
    }
}

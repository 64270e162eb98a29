/*
 * Defines a JCA provider that maps cipher and parameter names to implementation class names, which
 * the framework loads by name when an algorithm is requested. It also keeps one shared instance
 * and a static AEAD buffering switch that covers all instances.
 */
package iaik.security.provider;

import java.security.Provider;

/**
 * The JCA provider of this library. It registers the ciphers "DESede", "Rijndael-256" and "AES"
 * (modes ECB, CBC, CFB, CFBn and OCB, as each cipher allows) and the AlgorithmParameters "OCB".
 * <p>
 * Use it as <code>Cipher.getInstance("AES/OCB/NoPadding", IAIK.getInstance())</code>, or add it
 * with <code>Security.addProvider(IAIK.getInstance())</code>.
 */
public final class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * getInstance creates this lazily; constructing the provider directly gives separate instances
     * that never replace it.
     */
    private static IAIK instance;

    /**
     * Whether an AEAD cipher's update may hold back more data than the tag needs.
     */
    private static boolean bufferMoreAEADCipherData;

    /**
     * Creates the provider with its registrations.
     */
    public IAIK() {
        super("IAIK", 1.0, "Triple DES, Rijndael-256, AES; ECB, CBC, CFB and OCB modes");
        // The JCA instantiates these class names reflectively, so each must match its class
        // exactly.
        put("Cipher.DESede", "iaik.security.cipher.DESede");
        put("Cipher.Rijndael-256", "iaik.security.cipher.Rijndael256");
        put("Cipher.AES", "iaik.security.cipher.AES");
        put("AlgorithmParameters.OCB", "iaik.security.cipher.OCBParameters");
    }

    /**
     * Returns the one instance of this provider.
     */
    public static synchronized IAIK getInstance() {
        // Synchronizing on the class makes concurrent first calls create only one instance.
        if (instance == null) {
            instance = new IAIK();
        }
        return instance;
    }

    /**
     * With true, a decrypting AEAD cipher's update holds back one more block than the tag needs,
     * so each update needs room for less output. The default is false.
     */
    public static void setBufferMoreAEADCipherDataThanNecessary(boolean bufferMore) {
        bufferMoreAEADCipherData = bufferMore;
    }

    /**
     * Returns the setting of {@link #setBufferMoreAEADCipherDataThanNecessary}.
     */
    public static boolean getBufferMoreAEADCipherDataThanNecessary() {
        return bufferMoreAEADCipherData;
    }
}

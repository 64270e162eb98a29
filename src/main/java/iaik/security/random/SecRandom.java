/*
 * Holds one process-wide SecureRandom, built lazily under the class lock, so callers that pass no
 * generator share one instead of creating a new one each time.
 */
package iaik.security.random;

import java.security.SecureRandom;

/**
 * Source of the random bytes that the ciphers draw when the caller gives none.
 */
public final class SecRandom {

    private static SecureRandom defaultRandom;

    private SecRandom() {
    }

    /**
     * Returns the shared SecureRandom, created on first use.
     */
    public static synchronized SecureRandom getDefault() {
        if (defaultRandom == null) {
            defaultRandom = new SecureRandom();
        }
        return defaultRandom;
    }
}

/*
 * Returns AEADBadTagException under its supertype BadPaddingException. Code that declares
 * BadPaddingException can throw it, and users can still catch the AEAD subtype.
 */
package iaik.security.cipher;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;

/**
 * Builds the exceptions that the cipher modes throw.
 */
final class CipherExceptions {

    private CipherExceptions() {
    }

    /**
     * Returns the exception for a failed authentication tag check: the JDK's AEADBadTagException,
     * a BadPaddingException.
     */
    static BadPaddingException newTagException(String message) {
        return new AEADBadTagException(message);
    }
}

/*
 * Resolves a JCA AlgorithmParameters engine at one given provider object, not through the list of
 * registered providers.
 */
package iaik.utils;

import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Looks up JCA engine classes at a given provider.
 */
public final class IaikSecurity {

    private IaikSecurity() {
    }

    /**
     * Returns the AlgorithmParameters engine for the algorithm from the given provider.
     *
     * @exception NoSuchAlgorithmException if the provider has no such parameters engine
     */
    public static AlgorithmParameters getAlgorithmParametersInstance(String algorithm,
            Provider provider) throws NoSuchAlgorithmException {
        // The Provider overload asks only that object, so a provider that was never registered can
        // still serve the lookup.
        return AlgorithmParameters.getInstance(algorithm, provider);
    }
}

/*
 * Base holder for a private key, a CipherStore created with DefaultParams, and a session map;
 * storeAlias refers to that same store object.
 */
package crypto;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.HashSet;

public abstract class KeyEngine {
    public final CipherStore store = new CipherStore(new DefaultParams());
    public final CipherStore storeAlias;
    public final PrivateKey privateKey;
    public final HashMap sessions = new HashMap();

    public KeyEngine(PrivateKey privateKey) {
        this.storeAlias = this.store;
        // Touches AlgorithmSets so its static sets get built
        HashSet algorithms = AlgorithmSets.algorithms;
        this.privateKey = privateKey;
    }
}

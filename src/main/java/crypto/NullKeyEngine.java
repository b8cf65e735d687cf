/*
 * A KeyEngine built with a null private key.
 */
package crypto;

public final class NullKeyEngine extends KeyEngine {
    protected NullKeyEngine() {
        super(null);
    }
}

/*
 * A CodeEntry built with both constructor values set to zero.
 */
package crypto;

import codes.CodeEntry;

public final class DefaultParams extends CodeEntry {
    protected DefaultParams() {
        super(0, 0);
    }
}

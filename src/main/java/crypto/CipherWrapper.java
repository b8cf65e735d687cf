/*
 * Holds a javax.crypto.Cipher so it can be passed wherever a CipherHandle is expected.
 */
package crypto;

import javax.crypto.Cipher;

import cipherops.CipherHandle;

public final class CipherWrapper implements CipherHandle {
        public final Cipher cipher;

        public CipherWrapper(Cipher cipher) {
            this.cipher = cipher;
        }
    }

/*
 * Each overridden read, available and close call fails with a NullPointerException from throw
 * null, and the single-array read fails too because it delegates to the ranged read.
 */
package app.io;

import java.io.InputStream;

/**
 * Stream whose every operation fails.
 */
public final class StubInputStream extends InputStream {
    @Override
    public final int read() {
        throw null;
    }

    @Override
    public final int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) {
        throw null;
    }

    @Override
    public final int available() {
        throw null;
    }

    @Override
    public final void close() {
        throw null;
    }
}

/*
 * Shared do-nothing TaggedTrace: the constructor passes a fixed tag to the superclass, and close,
 * reset, beginSection and endSection return without effect.
 */
package app.diagnostics;

public final class NoOpTrace extends TaggedTrace {
    public static final NoOpTrace INSTANCE = new NoOpTrace();

    public NoOpTrace() {
        super("unusedTag");
    }

    @Override
    public final void close() {
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void beginSection(long traceEventId) {
    }

    @Override
    public final void endSection(long traceEventId) {
    }
}

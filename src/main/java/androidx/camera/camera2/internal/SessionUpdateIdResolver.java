/*
 * Queues a j_2 that carries the update id and the completer on owner through i, and returns a
 * label containing that id.
 */
package androidx.camera.camera2.internal;

public final class SessionUpdateIdResolver implements p0.j_2 {
    public final n_2 owner;
    public final long updateId;

    public SessionUpdateIdResolver(n_2 owner, long updateId) {
        this.owner = owner;
        this.updateId = updateId;
    }

    @Override
    public final String x(p0.i_2 completer) {
        n_2 owner = this.owner;
        // Throws NullPointerException here if owner is null.
        owner.getClass();
        long updateId = this.updateId;
        owner.i(new j_2(updateId, completer));
        return "waitForSessionUpdateId:" + updateId;
    }
}

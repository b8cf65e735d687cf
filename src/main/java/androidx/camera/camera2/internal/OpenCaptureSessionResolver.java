/*
 * Replaces the stage list kept in holder.k and records a completer, all under the lock holder.a.
 * Old stages are released with b(), then each new stage is taken with e() in list order. If one
 * fails, the stages already taken are released and the exception propagates. Only when every stage
 * succeeds is the list stored, the completer saved once into holder.i and q called with the
 * configuration.
 */
package androidx.camera.camera2.internal;

import java.util.List;

public final class OpenCaptureSessionResolver implements p0.j_2 {
    public final j2_2 sessionHolder;
    public final q.s_2 configuration;
    public final List captureList;
    public final p.i_2 sessionCallback;

    public OpenCaptureSessionResolver(k2_2 holder, List stages, p.i_2 callback, q.s_2 config) {
        this.sessionHolder = holder;
        this.captureList = stages;
        this.sessionCallback = callback;
        this.configuration = config;
    }

    @Override
    public final String x(p0.i_2 completer) throws androidx.camera.core.impl.l0_2, p.a_2 {
        j2_2 holder = this.sessionHolder;
        List captureStages = this.captureList;
        p.i_2 callback = this.sessionCallback;
        q.s_2 config = this.configuration;
        // The nested blocks lock the same object, and Java monitors allow a thread to re-enter a
        // lock it already holds.
        synchronized (holder.a) {
            synchronized (holder.a) {
                synchronized (holder.a) {
                    List old = holder.k;
                    if (old != null) {
                        for (androidx.camera.core.impl.m0_2 oldStage : (List<androidx.camera.core.impl.m0_2>) old) {
                            oldStage.b();
                        }
                        holder.k = null;
                    }
                }
                if (!captureStages.isEmpty()) {
                    int i = 0;
                    try {
                        do {
                            ((androidx.camera.core.impl.m0_2) captureStages.get(i)).e();
                            i = i + 1;
                        } while (i < captureStages.size());
                    } catch (androidx.camera.core.impl.l0_2 e) {
                        // Release the ones that were already taken before the failure.
                        while (--i >= 0) {
                            ((androidx.camera.core.impl.m0_2) captureStages.get(i)).b();
                        }
                        // If the third of three stages fails, i is 2, so the loop above releases
                        // stages 1 and 0. holder.k stays null and no completer is stored.
                        throw e;
                    }
                }
                holder.k = captureStages;
            }
            boolean check = holder.i == null;
            // check is false when a completer is already stored.
            com.google.android.gms.internal.mlkit_common.x_2.o("The openCaptureSessionCompleter can only set once!", check);
            holder.i = completer;
            ((x4.a_2) callback.a).q(config);
            return "openCaptureSession[session=" + holder + "]";
        }
    }
}

/*
 * Holds a lock object, an initially empty pending-task list and a reported flag; the constructor
 * rejects a null executor.
 */
package app.camera.bridge;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class TaskQueue {

    public final Object lock;

    public final ArrayList pendingTasks;

    public boolean reported;

    public TaskQueue(Executor executor, Function0 callback) {
        Intrinsics.checkNotNullParameter(executor, "executor");
        this.lock = new Object();
        this.pendingTasks = new ArrayList();
    }
}

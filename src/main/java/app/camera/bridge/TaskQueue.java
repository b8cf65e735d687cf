package app.camera.bridge;

import com.google.android.gms.internal.mlkit_vision_face_bundled.xf;

import java.util.ArrayList;

public final class TaskQueue {

    public final Object lock;

    public final ArrayList pendingTasks;

    public boolean reported;

    /**
     * A new queue starts with no pending tasks and with reported false.
     */
    public TaskQueue(TaskExecutor executor, ReportCallback callback) {
        xf.e("executor", executor);
        this.lock = new Object();
        this.pendingTasks = new ArrayList();
    }
}

/*
 * One worker's handler: the manager sets its task and marks it busy, then any message to it runs
 * that task on the worker thread.
 */
package vallavia.cenmapsdk.android.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MsgWorkerHandler
    extends Handler {
    final MsgThreadPool owner;
    private Task task = null;
    private boolean busy = false;

    public MsgWorkerHandler(MsgThreadPool owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    public void setTask(Task task) {
        synchronized (this) {
            this.task = task;
        }
    }

    public boolean isBusy() {
        synchronized (this) {
            return busy;
        }

    }

    public void markBusy() {
        synchronized (this) {
            busy = true;
        }
    }

    public void markIdle() {

        synchronized (this) {
            busy = false;
        }

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (task != null) {
            task.run();
        }

        // Clearing the task before markIdle means findIdleHandler can pick this worker again only
        // once it has nothing left to run.
        task = null;
        markIdle();
    }

}

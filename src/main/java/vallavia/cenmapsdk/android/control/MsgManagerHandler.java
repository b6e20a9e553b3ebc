/*
 * Runs on the pool's manager thread. It keeps the queue of tasks not yet started and, on each
 * message, hands them out to idle MsgWorkerHandler objects of the owning pool. The queue methods
 * lock on this handler, since other threads add and cancel tasks while the manager thread takes
 * them.
 */
package vallavia.cenmapsdk.android.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * @description 管理线程消息处理函数，负责把任务分派给空闲线程
 */
class MsgManagerHandler
    extends Handler {

    final MsgThreadPool owner;

    private ArrayList pending = new ArrayList();

    public MsgManagerHandler(MsgThreadPool owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    public Task takeTask() {

        synchronized (this) {
            int lastIndex = pending.size() - 1;

            if (lastIndex < 0) {
                return null;
            }

            // Tasks are taken from the end of the list, so the most recently added pending task
            // starts first.
            Task task = (Task)pending.get(lastIndex);
            pending.remove(lastIndex);

            return task;
        }
    }

    public void enqueue(Task task) {
        synchronized (this) {
            pending.add(task);
        }
    }

    public int pendingCount() {
        synchronized (this) {
            return pending.size();
        }
    }
    public boolean removeTask(Task task ){
        int i ;
            synchronized(this){
            for( i = 0; i < pending.size(); i++){
            // Matching is by identity, so only this exact task object is removed.
            if( (Task)pending.get(i) == task){
                break; 
                }
            }
            if( i == pending.size()){
                return false ;
            }
            else{
            pending.remove(i);
            return true ;
            }
        }
    }
    
    @Override
    public void handleMessage(Message msg) {
        int handlerIndex = 0;
        Task task = null;
        super.handleMessage(msg);

        while (pendingCount() != 0) {
            handlerIndex = owner.findIdleHandler();
            
            // When every worker is busy the loop retries at once, keeping this thread here until
            // some worker marks itself idle.
            if (handlerIndex == -1) {
               continue ;
              
            }
            
            task = takeTask();
            if (task == null) {
               break ;
            }
            MsgWorkerHandler handler = owner.msgHandlers[handlerIndex];
            handler.markBusy();
            handler.setTask(task);
            Message m = handler.obtainMessage();
            m.sendToTarget();
        }

    }

}

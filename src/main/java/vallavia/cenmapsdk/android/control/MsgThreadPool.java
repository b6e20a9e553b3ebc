/*
 * A fixed pool of six HandlerThread workers plus one manager thread. addTask queues a task with
 * the manager and posts it a message. On its own thread, the manager picks idle workers with
 * findIdleHandler and sends each one a message that runs its task there.
 */
package vallavia.cenmapsdk.android.control;

import android.os.HandlerThread;
import android.os.Message;

class MsgThreadPool {

    private static int threadCount = 6;
    
    private HandlerThread[] msgThreads = null;
    MsgWorkerHandler[] msgHandlers  = null;
    
    private HandlerThread managerThread = null;
    private MsgManagerHandler managerHandler  = null;
    
    
    /**
     * Only the arrays are allocated here. startThreads() must run before addTask() or
     * cancelTask(), since managerHandler stays null until then.
     */
    MsgThreadPool() {
        msgThreads = new HandlerThread[threadCount];
        msgHandlers = new MsgWorkerHandler[threadCount];
    }
    
    public boolean cancelTask(Task task) {
        return managerHandler.removeTask(task);
    }
    
    public int startThreads() {

        for (int i = 0; i < threadCount; i++) {
            msgThreads[i] = new HandlerThread("vallavia_msgthread" + i);
            msgThreads[i].start();

            // getLooper on a started HandlerThread waits until its looper exists, so each handler
            // is bound to a running thread.
            msgHandlers[i] = new MsgWorkerHandler(this, msgThreads[i].getLooper());
        }

        managerThread = new HandlerThread("vallavia_msgmgrthread");
        managerThread.start();

        managerHandler = new MsgManagerHandler(this, 
                    managerThread.getLooper());

        return 0;
    }

    
    public void addTask(Task task) {
        managerHandler.enqueue(task);
        Message msg = managerHandler.obtainMessage();
        msg.sendToTarget();
    }

    
    public int pauseThreads() {
        return 0;
    }

    
    public int resumeThreads() {
        return 0;
    }

    /**
     * @description 找出一个空闲的线程
     * @return int 线程句柄或是-1(全忙)
     */
    protected int findIdleHandler() {
        int i;

        // The lowest-numbered idle worker wins, so worker 0 is tried first on every call.
        for (i = 0; i < threadCount; i++) {
            if (msgHandlers[i].isBusy() == false) {
                break;
            }
        }

        if (i == threadCount) {
            return -1;
        }
        else {
            return i;
        }
    }

    public int stopThreads() {
        try {
            int i;
            // Each thread is quit and its slot cleared. Any exception, such as a null thread when
            // startThreads never ran, is swallowed and 0 is still returned.
            for (i = 0; i < threadCount; i++) {
                msgThreads[i].quit();
                msgThreads[i] = null;
            }
            managerThread.quit();
            managerThread = null;
            return 0;
        }
        catch (Exception ex) {
            return 0;
        }

    }

}

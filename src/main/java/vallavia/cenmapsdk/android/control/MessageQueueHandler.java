/*
 * Runs queued Task objects on the looper thread the handler is bound to. Other threads add tasks
 * under the handler's lock and then post a message. Each message drains the whole list, so several
 * tasks added before one message is handled still all run. pollTask takes tasks from the end of
 * the list, so the newest pending task runs first.
 */
package vallavia.cenmapsdk.android.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

class MessageQueueHandler extends Handler
{
    private ArrayList pendingTasks = new ArrayList();
    final TrafficMessageManager manager;
    
    public MessageQueueHandler(TrafficMessageManager mgr,Looper looper)
    {
        super(looper);
        manager = mgr;
    }
    
    public Task pollTask()
    {
        synchronized (this)
        {
            int size = pendingTasks.size();
            int index = size - 1;
            if (index < 0)
            {
                return null;
            }
            Task task = (Task) pendingTasks.get(index);
            pendingTasks.remove(index);
            return task;
        }
    }
    
    public void addTask(Task task)
    {
        synchronized (this)
        {
            pendingTasks.add(task);
        }
    }
    
    /**
     * Walks the list from the start and skips TileDataTask entries; the first task of any other
     * kind ends the walk. A DtmTileTask is removed, with downloading set to false, only when
     * activeTiles is null or its tileKey equals none of the entries. Any other task type is
     * removed outright. So at most one task is removed per call.
     */
    public void removeTasksFor(ArrayList activeTiles)
    {
        synchronized (this)
        {
            int i=0;
            Task task;
            while (i < pendingTasks.size())
            {
                task = (Task) pendingTasks.get(i);
                if (task instanceof TileDataTask)
                {
                    // those should be kept.
                    i++;
                }
                else if (task instanceof DtmTileTask)
                {
                    DtmTileTask tileTask = (DtmTileTask) task;
                    int j = 0;
                    if (activeTiles != null)
                    {
                        while (  (j < activeTiles.size()) &&
                                 (!tileTask.tileKey.equals(activeTiles.get(j))))
                        {
                            j++;
                        }
                    }
                    if (activeTiles == null || j == activeTiles.size())
                    {
                        tileTask.downloading = false;
                        pendingTasks.remove(i);
                    }
                    break;
                }
                else
                {
                    pendingTasks.remove(i);
                    break;
                }
            }
        }
    }
    
    public boolean removeTask(Task task)
    {
        synchronized (this)
        {
            boolean result = false;
            for (int i = 0; i < pendingTasks.size(); i++)
            {
                // Tasks are matched by identity rather than equals, and only the first matching
                // entry is removed.
                if ((Task) pendingTasks.get(i) == task)
                {
                    // found it
                    pendingTasks.remove(i);
                    result = true;
                    break;
                }
            }
            return result;
        }
    }
    
    @Override
    public void handleMessage(Message message)
    {
        super.handleMessage(message);
        // Each task is taken under the lock but runs outside it, so other threads can add tasks
        // while a task is running.
        Task task = pollTask();
        while (task != null)
        {
            task.run();
            task = pollTask();
        }
    }
}

/*
 * Timer callback that does no clearing itself; it queues a HotPointClearTask on the map manager's
 * task queue, where the clear then runs.
 */
package vallavia.cenmapsdk.android.control;

import java.util.TimerTask;

class HotPointUpdateTask extends TimerTask
{
    final CNMKHotPointEngine engine;
    
    HotPointUpdateTask (CNMKHotPointEngine engine)
    {
        super();
        this.engine = engine;
    }
    
    @Override
    public void run()
    {
        CNMKHotPointEngine.mapManager.getTaskQueue().addTask(new HotPointClearTask(engine));
    }

}

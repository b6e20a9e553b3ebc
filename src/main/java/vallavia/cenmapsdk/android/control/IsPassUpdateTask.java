/*
 * Timer callback that queues an IsPassClearTask on the manager's task queue instead of clearing
 * pass points on the timer thread.
 */
package vallavia.cenmapsdk.android.control;

import java.util.TimerTask;

class IsPassUpdateTask extends TimerTask
{
    final CNMKIsPassEngine engine;

    IsPassUpdateTask (CNMKIsPassEngine engine)
    {
        super();
        this.engine = engine;
    }

    @Override
    public void run()
    {
        CNMKIsPassEngine.manager.getTaskQueue().addTask(new IsPassClearTask(engine));
    }

}

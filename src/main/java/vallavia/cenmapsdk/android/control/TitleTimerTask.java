/*
 * On each timer tick, queues a new TitleCheckTask for the engine on the manager's task queue
 * rather than running the check on the timer thread.
 */
package vallavia.cenmapsdk.android.control;

import java.util.TimerTask;

class TitleTimerTask extends TimerTask {

	final CNMKAnnoteCoreEngine engine;

	TitleTimerTask(CNMKAnnoteCoreEngine engine) {
		this.engine = engine;
	}

	public void run() {
		CNMKAnnoteCoreEngine.manager.getTaskQueue().addTask(
				new TitleCheckTask(engine));
	}
}

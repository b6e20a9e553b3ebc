/*
 * A TimerTask that, each time it runs, builds a new Message from what and payload and sends it to
 * handler; while handler is null, the message is dropped.
 */
package vallavia.cenmapsdk.android.control;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

class MessageTimerTask extends TimerTask {
	public Handler handler = null;
	public Object payload = null;
	public int arg;
	public int what;
	final CNMKMapMgr mapMgr;

	MessageTimerTask(CNMKMapMgr cnMapMgr) {
		super();
		mapMgr = cnMapMgr;
	}

	public void run() {
		Message message = new Message();
		message.what = what;
		message.obj = payload;
		if (handler != null) {
			handler.sendMessage(message);
		}
	}
}

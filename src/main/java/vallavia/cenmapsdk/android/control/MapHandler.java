/*
 * A Handler for timer messages. A message with what 1 steps the scroll animation, what 2 starts a
 * traffic query, and any other code is ignored.
 */
package vallavia.cenmapsdk.android.control;

import android.os.Handler;
import android.os.Message;

class MapHandler extends Handler {
	final CNMKMapMgr mapMgr;

	MapHandler(CNMKMapMgr cnMapMgr) {
		mapMgr = cnMapMgr;
	}

	private void handleAnimation(Message msg) {
		MapScroller animator = (MapScroller) msg.obj;
		// A tick carrying a scroller other than the current one cancels timer 1, which stops stale
		// animations.
		if (mapMgr.animator == animator) {
			mapMgr.animator.step();
		} else {
			mapMgr.cancelTimer(1);
		}
	}

	private void handleRedraw(Message msg) {
		mapMgr.startTrafficQuery();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			handleAnimation(msg);
			return;
		case 2:
			handleRedraw(msg);
			return;
		}
	}
}

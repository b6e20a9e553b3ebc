/*
 * Moves the map center toward a target point at a constant screen speed. start() turns the target
 * into screen pixels and sets a velocity of speed pixels per second along the line from the stage
 * center. It refuses targets more than 3200 pixels away and records the start time and squared map
 * distance. Each step(), called through timer 1, moves the center by elapsed time times velocity,
 * reloads tiles and notifies the listener. Once the target is passed, or the distance stops
 * shrinking, it snaps to the target and cancels timer 1.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Point;
import android.os.SystemClock;

import vallavia.cenmapsdk.android.GeoPoint;

class MapScroller {
	final CNMKMapMgr mapMgr;
	private float velocityX;
	private float velocityY;
	private long lastTime;
	float speed;
	private GeoPoint target;
	int stepLimit;
	/**
	 * Squared map distance to the target at the previous step; step() stops when the new value is
	 * not smaller.
	 */
	private long lastDistSq;

	MapScroller(CNMKMapMgr cnMapMgr) {
		mapMgr = cnMapMgr;
		speed = 400f;
		stepLimit = 5000;
		lastTime = 0;
		lastDistSq = 0;
	}

	public boolean step() {
		long currTime = SystemClock.uptimeMillis();

		// Elapsed seconds since the last step, e.g. 50 ms at velocityX 400 moves the center 20
		// pixels.
		float timeDelta = (currTime - lastTime) / 1000.0f;
		int newX = (int) (mapMgr.mapStageCenterX + timeDelta
				* velocityX);
		int newY = (int) (mapMgr.mapStageCenterY + timeDelta
				* velocityY);
		GeoPoint newCenter = mapMgr.convertScr2Map(newX, newY);
		lastTime = currTime;

		int dx = target.getLongitudeE6() - newCenter.getLongitudeE6();
		// dy is taken as center minus target, the reverse of dx, so that its sign lines up with
		// velocityY measured in screen pixels.
		int dy = newCenter.getLatitudeE6() - target.getLatitudeE6();

		// A positive product means the target is still ahead on that axis; an axis already passed
		// is clamped to the target's coordinate.
		if (dx * velocityX > 0 || dy * velocityY > 0) {
			if (dx * velocityX <= 0) {
				newCenter.setLongitudeE6(target.getLongitudeE6());
			}
			if (dy * velocityY <= 0) {
				newCenter.setLatitudeE6(target.getLatitudeE6());
			}
			mapMgr.mapCenter.setLatitudeE6(newCenter.getLatitudeE6());
			mapMgr.mapCenter.setLongitudeE6(newCenter.getLongitudeE6());
			mapMgr.loadTiles();

			if (mapMgr.mapUpdateListener != null) {
				mapMgr.mapUpdateListener.onMapUpdated();
			}
		} else {
			// Both axes passed: snap exactly onto the target and stop the timer.
			moveToTarget();
			mapMgr.cancelTimer(1);
		}

		long distX = target.lon - mapMgr.mapEngine.center.lon;
		long distY = target.lat - mapMgr.mapEngine.center.lat;
		long distSq = distX * distX + distY * distY;
		// A distance that did not shrink since the last tick ends the animation, which guards
		// against overshoot or oscillation.
		if (lastDistSq <= distSq) {
			lastDistSq = 0;
			moveToTarget();
			mapMgr.cancelTimer(1);
			return true;
		}

		lastDistSq = distSq;
		return true;
	}

	public boolean start(GeoPoint targetPoint) {
		target = targetPoint;

		try {
			Point point = mapMgr.convertMap2Scr(
					target.getLongitudeE6(), target.getLatitudeE6());
			int deltaX = point.x - mapMgr.mapStageCenterX;
			int deltaY = point.y - mapMgr.mapStageCenterY;
			double length = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
			// Example: deltaX 300, deltaY 400 gives length 500 and, at speed 400, velocity (240,
			// 320), about 1250 ms of travel.
			if (length > 3200) {
				return false;
			}
			velocityX = (float) (speed * deltaX / length);
			velocityY = (float) (speed * deltaY / length);
			double stepX = 1000.0 * ((double) deltaX / velocityX);
			double stepY = 1000.0 * ((double) deltaY / velocityY);
			double step = (stepX > stepY) ? stepX : stepY;
			// With stepLimit 5000 the divisor is 5, so a 3000-pixel delta moves at 600 pixels per
			// second and finishes in about 5 seconds.
			if (step > stepLimit) {
				velocityX = deltaX / (stepLimit / 1000);
				velocityY = deltaY / (stepLimit / 1000);
			}
			lastTime = SystemClock.uptimeMillis();
			long dx = target.lon - mapMgr.mapEngine.center.lon;
			long dy = target.lat - mapMgr.mapEngine.center.lat;
			lastDistSq = dx * dx + dy * dy;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public void moveToTarget() {
		mapMgr.setMapCenter(target);
	}
}

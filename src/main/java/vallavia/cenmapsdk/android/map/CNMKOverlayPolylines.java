/*
 * Draws several open polylines in one draw call. Each GeoPoint array in the list from setData is
 * paired by position with a paint from the list given to setPaint.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.List;

/**
 * 用于在地图上一次画多条折线。
 */
public class CNMKOverlayPolylines extends CNMKOverlay {

	List pointLists;
	List paints;

	@Override
	public void draw(Canvas canvas, CNMKMapView mapView, boolean shadow) {

		for (int i = 0; i < pointLists.size(); i++) {

			Paint mPaint;

			// Both lists must be set; a missing or null paint falls back to a new 4-pixel
			// anti-aliased black one.
			if (i < paints.size()) {
				mPaint = (Paint) paints.get(i);
			} else
				mPaint = null;
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setColor(Color.rgb(0, 0, 0));
				mPaint.setStrokeWidth(4);
				mPaint.setAntiAlias(true);

			}

			GeoPoint[] pts = (GeoPoint[]) pointLists.get(i);

			// Null arrays are skipped; a one-point array draws nothing because the segment loop
			// starts at the second point.
			if (pts == null) {

				continue;
			}

			Point p1 = mapView.getProjection().toPixels(pts[0], null);
			int oldx = p1.x;
			int oldy = p1.y;
			int nNum = pts.length;
			for (int j = 1; j < nNum; j++) {
				Point p2 = mapView.getProjection().toPixels(pts[j], null);
				int newx = p2.x;
				int newy = p2.y;
				canvas.drawLine(oldx, oldy, newx, newy, mPaint);
				oldx = newx;
				oldy = newy;
				if (j != nNum - 1)
					canvas.drawCircle(oldx, oldy, mPaint.getStrokeWidth() / 2,
							mPaint);

			}

		}

	}

	public void setData(List pointlists) {
		this.pointLists = pointlists;
	}

	public void setPaint(List paints) {

		this.paints = paints;

	}
}

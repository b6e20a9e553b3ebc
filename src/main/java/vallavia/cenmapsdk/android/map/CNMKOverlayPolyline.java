/*
 * Draws one open polyline. draw projects each GeoPoint from setData into pixels and strokes a line
 * between each pair of neighbours, using the setPaint paint or a 4-pixel anti-aliased black
 * default.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * 用于在地图上画折线。
 */
public class CNMKOverlayPolyline extends CNMKOverlay {
	GeoPoint[] points;
	Paint paint;

	@Override
	public void draw(Canvas canvas, CNMKMapView mapView, boolean shadow) {
		Paint mPaint;
		if (this.paint == null) {
			mPaint = new Paint();
			mPaint.setColor(Color.rgb(0, 0, 0));
			mPaint.setStrokeWidth(4);
			mPaint.setAntiAlias(true);
		} else
			mPaint = this.paint;

		Point p1 = mapView.getProjection().toPixels(this.points[0], null);
		int oldx = p1.x;
		int oldy = p1.y;
		int nNum = this.points.length;
		for (int i = 1; i < nNum; i++) {
			Point p2 = mapView.getProjection().toPixels(this.points[i], null);
			int newx = p2.x;
			int newy = p2.y;
			canvas.drawLine(oldx, oldy, newx, newy, mPaint);
			oldx = newx;
			oldy = newy;
			// A dot with radius half the stroke width, 2 px for the default paint, is drawn at
			// each inner vertex to fill the joint between segments; the first and last points get
			// none.
			if(i!=nNum-1)
				canvas.drawCircle(oldx, oldy, mPaint.getStrokeWidth()/2, mPaint);

		}
	}

	public void setData(GeoPoint[] points) {

		this.points = points;
	}

	public void setPaint(Paint mPaint) {
		this.paint = mPaint;
	}

}

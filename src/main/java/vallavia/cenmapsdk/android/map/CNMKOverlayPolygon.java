/*
 * Fills one closed polygon on the map. draw projects each GeoPoint from setData into pixels and
 * joins them into a path that close links back to the first point. It fills the path with the
 * setPaint paint or, if none is set, a semi-transparent black fill.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * 用于在地图上画多边形，内部可填充颜色。
 */
public class CNMKOverlayPolygon extends CNMKOverlay {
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
			mPaint.setAlpha(150);
			mPaint.setStyle(Style.FILL);
		} else {
			mPaint = this.paint;
		}

		Path mPath = new Path();
		Point p1 = new Point();
		// points must hold at least one element; the same Point object receives every projection.
		mapView.getProjection().toPixels(this.points[0], p1);

		int nNum = this.points.length;

		mPath.moveTo(p1.x, p1.y);
		for (int i = 1; i < nNum; i++) {
			p1 = mapView.getProjection().toPixels(this.points[i], p1);
			mPath.lineTo(p1.x, p1.y);
		}
		mPath.close();
		canvas.drawPath(mPath, mPaint);
	}

	public void setData(GeoPoint[] pts) {
		this.points = pts;
	}

	public void setPaint(Paint mPaint) {
		this.paint = mPaint;
	}

}

/*
 * Fills the area between an outer and an inner ring of GeoPoints, leaving the inner region open.
 * draw projects both arrays given to setData into pixels and fills two paths with the same paint.
 * The first is a four-point patch joining the rings' end points; the second is one contour running
 * along the outer ring and back along the inner ring.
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
 * 用于在地图上画多边形，含有镂空实心部分(类似圆环)。
 */
public class CNMKOverlayPolygonRing extends CNMKOverlay {
	GeoPoint[] innerRing;
	GeoPoint[] outerRing;
	Paint paint;

	@Override
	public void draw(Canvas canvas, CNMKMapView mapView, boolean shadow) {
		Paint mPaint;
		if (this.paint == null) {
			mPaint = new Paint();
			mPaint.setColor(Color.rgb(0, 0, 0));
			mPaint.setStrokeWidth(4);
			mPaint.setAntiAlias(true);
			mPaint.setAlpha(50);
			mPaint.setStyle(Style.FILL);
		} else {
			mPaint = this.paint;
		}

		// The patch spans outer[last], outer[0], inner[0], inner[last]; the main contour links the
		// rings through the edges outer[last] to inner[last] and inner[0] to outer[0], so this
		// band lies outside it and is filled here instead.
		Point pr1 = new Point();
		Point p1 = mapView.getProjection().toPixels(
				this.outerRing[outerRing.length - 1], pr1);
		Point pr2 = new Point();
		Point p2 = mapView.getProjection().toPixels(this.outerRing[0], pr2);
		Point pr3 = new Point();
		Point p3 = mapView.getProjection().toPixels(this.innerRing[0], pr3);
		Point pr4 = new Point();
		Point p4 = mapView.getProjection().toPixels(
				this.innerRing[innerRing.length - 1], pr4);
		Path mPath = new Path();
		mPath.moveTo(p1.x, p1.y);
		mPath.lineTo(p2.x, p2.y);
		mPath.lineTo(p3.x, p3.y);
		mPath.lineTo(p4.x, p4.y);
		mPath.close();

		canvas.drawPath(mPath, mPaint);
		
		Point s2 = mapView.getProjection().toPixels(this.outerRing[0], p1);
		
		Path mPath2 = new Path();
		mPath2.moveTo(s2.x, s2.y);
		
		for (int i = 0; i < outerRing.length; i++) {
			s2 = mapView.getProjection().toPixels(this.outerRing[i], s2);
			mPath2.lineTo(s2.x, s2.y);
		}
		// The inner ring is traced from its last point to its first, opposite to the direction the
		// outer ring is traced.
		for (int i = innerRing.length-1; i >=0; i--) {
			s2 = mapView.getProjection().toPixels(this.innerRing[i], s2);
			mPath2.lineTo(s2.x, s2.y);
		}
		s2 = mapView.getProjection().toPixels(this.outerRing[0], s2);
		mPath2.lineTo(s2.x, s2.y);
		mPath2.close();

		canvas.drawPath(mPath2, mPaint);

	}

	public void setData(GeoPoint[] inner, GeoPoint[] outer) {
		this.innerRing = inner;
		this.outerRing = outer;
	}

	public void setPaint(Paint mPaint) {
		this.paint = mPaint;
	}

}

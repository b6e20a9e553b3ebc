/*
 * Fills several polygons in one draw call. setData supplies a list of GeoPoint arrays and setPaint
 * a list of paints matched to them by position. Each array is projected to pixels, closed into a
 * path and filled.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;

import vallavia.cenmapsdk.android.GeoPoint;

import java.util.List;

/**
 * 用于在地图上画多个多边形，内部可填充颜色。
 */
public class CNMKOverlayPolygons extends CNMKOverlay {

	List pointArrays;
	List paints;

	@Override
	public void draw(Canvas canvas, CNMKMapView mapView, boolean shadow) {

		for (int i = 0; i < pointArrays.size(); i++) {

			Paint mPaint;

			// Both lists must be set before draw; a polygon with no paint at its index, or a null
			// paint, gets a new semi-transparent black fill.
			if (i < paints.size()) {
				mPaint = (Paint) paints.get(i);
			} else {
				mPaint = null;
			}
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setColor(Color.rgb(0, 0, 0));
				mPaint.setStrokeWidth(4);
				mPaint.setAntiAlias(true);
				mPaint.setAlpha(150);
				mPaint.setStyle(Style.FILL);

			}
			GeoPoint[] pts = (GeoPoint[]) pointArrays.get(i);

			// Null arrays are skipped; every other array needs at least one point.
			if (pts == null) {
				continue;
			}
			Path mPath = new Path();
			Point p1 = new Point();
			mapView.getProjection().toPixels(pts[0], p1);

			int nNum = pts.length;

			mPath.moveTo(p1.x, p1.y);
			for (int j = 1; j < nNum; j++) {
				p1 = mapView.getProjection().toPixels(pts[j], p1);
				mPath.lineTo(p1.x, p1.y);
			}
			mPath.close();
			canvas.drawPath(mPath, mPaint);

		}

	}

	public void setData(List pointArrays) {

		this.pointArrays = pointArrays;

	}

	public void setPaint(List paints) {

		this.paints = paints;

	}

}

/*
 * Draws a scale bar on every draw pass from the map's current state. It asks CNMKMapMgr for the
 * ground distance that belongs to the zoom level and converts it to screen pixels at the latitude
 * of the map centre. It then applies the map's own scale factor and draws a horizontal line with
 * upward ticks at both ends, plus a label. Nothing is cached, so the bar follows zoom and pan
 * whenever the view redraws.
 */
package vallavia.cenmapsdk.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import vallavia.cenmapsdk.android.AA;
import vallavia.cenmapsdk.android.CNMKCommon;
import vallavia.cenmapsdk.android.control.CNMKMapMgr;

/**
 * 比例尺。CNMKMapView.setScale adds it over the whole map; it draws a bar above the bottom-left
 * corner, as long on screen as the distance CNMKMapMgr.getFactScale gives for the current zoom,
 * labelled with that distance.
 */
public class CNMKScale extends View {

	private CNMKMapView mapView;
	private Paint paint;
	private float density;

	public CNMKScale(Context context, CNMKMapView mapView) {
		super(context);
		this.mapView = mapView;
		density = context.getResources().getDisplayMetrics().density;
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2 * density);
		paint.setTextSize(12 * density);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int zoom = mapView.getZoomLevel();
		int meters = CNMKMapMgr.getFactScale(zoom);
		double lat = Math.toRadians(CNMKCommon.convertE62LonLat(mapView.getCenter().getLatitudeE6()));
		// The map's world is 256*AA.LV*2^zoom pixels round the equator (40075016.686 m), and a
		// parallel shrinks by cos(latitude). At zoom 12 and latitude 0, 10000 m is 261 pixels.
		double pixels = meters * 256.0 * AA.LV * Math.pow(2.0, zoom) / (40075016.686 * Math.cos(lat));
		// map.scale stretches the bar with the map; 261 px at scale 1.5 gives 391 after
		// truncation.
		int length = (int) (pixels * mapView.map.scale);
		int x = (int) (10 * density);
		// The bar sits 15 dp above the top of the zoom controls.
		int y = mapView.getHeight() - mapView.getZoomControls().getHeight() - (int) (15 * density);
		int tick = (int) (5 * density);
		canvas.drawLine(x, y, x + length, y, paint);
		canvas.drawLine(x, y - tick, x, y, paint);
		canvas.drawLine(x + length, y - tick, x + length, y, paint);
		// Kilometres use integer division, so 2500 m reads 2公里.
		String text = meters >= 1000 ? (meters / 1000) + "公里" : meters + "米";
		canvas.drawText(text, x + tick, y - tick, paint);
	}
}

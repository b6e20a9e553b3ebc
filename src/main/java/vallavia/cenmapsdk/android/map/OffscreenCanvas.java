/*
 * Owns a bitmap and a canvas that draws into it. create allocates both, drawWith lets a
 * CanvasDrawer paint with its transform undone afterwards, and getBitmap exposes the result.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

class OffscreenCanvas {
	
	private Bitmap.Config config;
	
	public OffscreenCanvas(Bitmap.Config config) {
		this.config = config;
	}

	private Bitmap bitmap = null;
	
	private Canvas canvas = null;
	
	public final void recycle() {
		if (bitmap != null) bitmap.recycle();
		
		bitmap = null;
		
		canvas = null;

		System.gc();
	}
	
	/**
	 * Recycles any earlier bitmap first, so bitmaps returned before by getBitmap become unusable.
	 * drawWith needs this called first, since the canvas is null until then.
	 */
	public final void create(int width, int height) {
		recycle();
		
		bitmap = Bitmap.createBitmap(width, height, config);
		canvas = new Canvas(bitmap);
	}
	
	public final void drawWith(CanvasDrawer target) {
		// Saving the matrix lets the drawer translate, skew or scale freely; restore returns to
		// the saved matrix for the next drawWith.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		
		target.draw(canvas);
		
		canvas.restore();
	}
	
	public final Bitmap getBitmap() {
		return bitmap;
	}

}

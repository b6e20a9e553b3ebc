/*
 * Builds a flattened, half-transparent black copy of a drawable. createReflection renders the
 * target into a reused offscreen bitmap through this class's own draw, then returns a copy of that
 * bitmap as a BitmapDrawable. alignBoundsTo offsets one drawable's bounds from another's.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

class ReflectionDrawable implements CanvasDrawer {
	
	/**
	 * Gives current the reference's size, moved down by half the reference height and right by 45%
	 * of its width. For a 40x20 reference at (0,0), dy = 10 and dx = (int)(0.5 * 36) = 18, giving
	 * (18,10)-(58,30).
	 */
	public static void alignBoundsTo(Drawable current, Drawable reference) {
		final Rect refBounds = reference.getBounds();
		final int dy = (int)(0.50F * refBounds.height());
		final int dx = (int)(0.50D * (0.90F * refBounds.width()));
		current.setBounds(dx + refBounds.left, dy + refBounds.top, dx + refBounds.right, dy + refBounds.bottom); 
	}
	
	/**
	 * The buffer is reused, so each createReflection recycles its previous bitmap; each call
	 * returns a copy, which stays valid.
	 */
	private OffscreenCanvas buffer = new OffscreenCanvas(Bitmap.Config.ARGB_4444);
	
	private Drawable drawable = null;
	
	private int width = 0;
	
	private int height = 0;
	
	/**
	 * Intrinsic width and height must be above zero, since Bitmap.createBitmap rejects zero or
	 * negative sizes.
	 */
	public final Drawable createReflection(Drawable target) {
		drawable = target;
		
		width = drawable.getIntrinsicWidth();
		height = drawable.getIntrinsicHeight();
		
		buffer.create(width, height);
		buffer.drawWith(this);
			
		// Clearing the field after drawing keeps the target from being referenced past this call.
		drawable = null;
		
		return new BitmapDrawable(buffer.getBitmap().copy(buffer.getBitmap().getConfig(), false));
	}
	
	@Override
	public final void draw(Canvas canvas) {		
		// The canvas applies the last call first, so a drawable point (x, y) ends at (x - 0.45y,
		// h/2 + y/2). For h = 20, the top (x, 0) lands at (x, 10) and the bottom (x, 20) at (x -
		// 9, 20), keeping the base row in place.
		canvas.translate(0, height / 2);
		
		// SRC_IN keeps the drawable's alpha shape but paints it in the filter's half-transparent
		// black; clearing the filter afterwards restores the caller's drawable.
		drawable.setColorFilter(0x7f000000, PorterDuff.Mode.SRC_IN);
		
		canvas.skew(-0.90F, 0.0F);
		
		canvas.scale(1.0F, 0.5F);
		
		drawable.draw(canvas);
		
		drawable.clearColorFilter();
		
	}
}

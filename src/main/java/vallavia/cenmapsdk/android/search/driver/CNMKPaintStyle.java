package vallavia.cenmapsdk.android.search.driver;

import android.graphics.Color;

/**
 * Single-colour line style; stroke width 6, alpha 192 of 255, antialiasing on.
 */
public class CNMKPaintStyle {
	private boolean antiAlias = true;

	private float strokeWidth = 6;

	private int color = Color.rgb( 58, 107, 189);

	private int alpha = 192;

	public CNMKPaintStyle() {}

	/**
	 * -1 for strokeWidth, color or alpha keeps the default. Because -1 as a packed ARGB int is
	 * opaque white, that colour can only be set through setColor.
	 */
	public CNMKPaintStyle(boolean antiAlias, float strokeWidth, int color, int alpha) {

		this.antiAlias = antiAlias;

		if (strokeWidth != -1) {

			this.strokeWidth = strokeWidth;
		}

		if (color != -1) {

			this.color = color;
		}

		if (alpha != -1) {

			this.alpha = alpha;
		}
	}

	public int getAlpha() {

		return alpha;
	}

	public int getColor() {

		return color;
	}

	public float getStrokeWidth() {

		return strokeWidth;
	}

	public boolean isAntiAlias() {

		return antiAlias;
	}

	public void setAlpha(int alpha) {

		this.alpha = alpha;
	}

	public void setAntiAlias(boolean antiAlias) {

		this.antiAlias = antiAlias;
	}

	public void setColor(int color) {

		this.color = color;
	}

	public void setStrokeWidth(float strokeWidth) {

		this.strokeWidth = strokeWidth;
	}

}

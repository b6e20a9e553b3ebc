package vallavia.cenmapsdk.android.search.driver;

import android.graphics.Color;

public class CNMKNewPaintStyle {
	private boolean antiAlias = true;

	private float strokeWidth = 6;

	/**
	 * Three colours by default; the constructor accepts only arrays with at least three entries.
	 */
	private int color[] = {Color.GREEN, Color.YELLOW, Color.RED};

	private int alpha = 192;

	/**
	 * Passing -1 for strokeWidth or alpha, or a null array or one with fewer than three colours,
	 * keeps the default; antiAlias is always applied.
	 */
	public CNMKNewPaintStyle( boolean antiAlias, float strokeWidth, int color[], int alpha ){

		this.antiAlias = antiAlias;

		if ( strokeWidth != -1 ){

			this.strokeWidth = strokeWidth;
		}

		if ( color != null && color.length > 2 ){

			this.color = color;
		}

		if ( alpha != -1 ){

			this.alpha = alpha;
		}
	}

	public int getAlpha() {

		return alpha;
	}

	public int[] getColor() {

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

	public void setColor(int color[]) {

		this.color = color;
	}

	public void setStrokeWidth(float strokeWidth) {

		this.strokeWidth = strokeWidth;
	}

}

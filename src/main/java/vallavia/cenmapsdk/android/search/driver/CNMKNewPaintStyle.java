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
	 * Passing -1 for sW or a, or a null array or one with fewer than three colours, keeps the
	 * default; aA is always applied.
	 */
	public CNMKNewPaintStyle( boolean aA, float sW, int c[], int a ){

		this.antiAlias = aA;

		if ( sW != -1 ){

			this.strokeWidth = sW;
		}

		if ( c != null && c.length > 2 ){

			this.color = c;
		}

		if ( a != -1 ){

			this.alpha = a;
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

/*
 * Callback that OffscreenCanvas.drawWith hands its canvas to, between a matrix save and restore.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;

interface CanvasDrawer {
	void draw(Canvas canvas);
}

/*
 * One visible tile: its screen offset and its bitmap, null until loaded.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Bitmap;
import android.graphics.Point;

class TileEntry
{
  Point tilePoint;
  Bitmap bitmap;
}

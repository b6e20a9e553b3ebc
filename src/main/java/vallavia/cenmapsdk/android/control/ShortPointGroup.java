package vallavia.cenmapsdk.android.control;

import android.graphics.Point;

/**
 * Plain holder of a point array with its point count.
 */
class ShortPointGroup
{
    final DtmTileCache engine;
    short pointCount;
    Point[] points;
    
    ShortPointGroup(DtmTileCache c)
    {
        engine = c;
    }
}

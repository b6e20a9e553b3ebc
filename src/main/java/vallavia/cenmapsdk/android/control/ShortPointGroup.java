package vallavia.cenmapsdk.android.control;

import android.graphics.Point;

/**
 * Plain holder of a point array tagged with a point type.
 */
class ShortPointGroup
{
    final DtmTileCache engine;
    short pointType;
    Point[] points;
    
    ShortPointGroup(DtmTileCache c)
    {
        engine = c;
    }
}

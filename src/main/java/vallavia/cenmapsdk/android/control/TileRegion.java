package vallavia.cenmapsdk.android.control;

/**
 * Bounds, zoom level and polygons of one region; every field starts at zero or null.
 */
class TileRegion
{
    final DtmTileCache engine;
    int maxX;
    int maxY;
    int minX;
    int minY;
    int zoomLevel;
    int status;
    ShortPointGroup[] polygons;
    int polygonCount;
    
    TileRegion(DtmTileCache c)
    {
        engine = c;
        minX = 0;
        minY = 0;
        maxX = 0;
        maxY = 0;
        zoomLevel = 0;
        status = 0;
        polygons = null;
        polygonCount = 0;
    }
}

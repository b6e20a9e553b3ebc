package vallavia.cenmapsdk.android.control;

/**
 * Codes, scale levels, polygons and state of one region; every field starts at zero or null.
 */
class TileRegion
{
    final DtmTileCache engine;
    int widthCode;
    int typeCode;
    int address;
    int level;
    int scaleLevels;
    int polygonCount;
    ShortPointGroup[] polygons;
    int state;
    
    TileRegion(DtmTileCache c)
    {
        engine = c;
        address = 0;
        level = 0;
        widthCode = 0;
        typeCode = 0;
        scaleLevels = 0;
        polygonCount = 0;
        polygons = null;
        state = 0;
    }
}

/*
 * Plain holder for a group of TileRegion entries, with an index and a count, all starting at zero
 * or null.
 */
package vallavia.cenmapsdk.android.control;

class RegionGroup
{
    final DtmTileCache engine;
    int index;
    int count;
    TileRegion[] regions;
    
    RegionGroup(DtmTileCache c)
    {
        engine = c;
        index = 0;
        count = 0;
        regions = null;
    }
}

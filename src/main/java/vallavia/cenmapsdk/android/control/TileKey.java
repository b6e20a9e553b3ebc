/*
 * Identifies a tile by zoom, column and row; equals compares all three.
 */
package vallavia.cenmapsdk.android.control;

class TileKey
{
  int zoom;
  int tileX;
  int tileY;

  @Override
  public boolean equals(Object obj){
  	if (obj instanceof TileKey) {
		TileKey other = (TileKey)obj;
		return (zoom == other.zoom) && (tileX == other.tileX) && (tileY == other.tileY);
	}
	return false;
  }

  @Override
  public int hashCode()
  {
    // Packs 14 bits of x, 14 of y and 4 of zoom above defaultMinZoom; distant keys can share a
    // hash.
    return (tileX & 0x3FFF) + ((tileY & 0x3FFF) << 14) + ((0xF & (zoom - MapTileCache.defaultMinZoom)) << 28);
  }
}

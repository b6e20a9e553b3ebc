package vallavia.cenmapsdk.android.control;

/**
 * One cell of the 8x8 grid. Every field except mgr, validUntil and time is a short, so values must
 * fit in -32768..32767.
 */
class GridCell
{
  GridCell(CNMKLocationMgr mgr)
  {
    this.mgr = mgr;
  }

  final CNMKLocationMgr mgr;
  short row;
  short col;
  short deltaX;
  short deltaY;
  short sizeX;
  short sizeY;
  long validUntil;
  long time;
}

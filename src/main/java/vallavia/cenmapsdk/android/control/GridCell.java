package vallavia.cenmapsdk.android.control;

/**
 * One cell of the 8x8 grid. Every field except mgr, lat and lon is a short, so values must
 * fit in -32768..32767.
 */
class GridCell
{
  GridCell(CNMKLocationMgr mgr)
  {
    this.mgr = mgr;
  }

  final CNMKLocationMgr mgr;
  short rightDx;
  short rightDy;
  short topRightDx;
  short topRightDy;
  short topDx;
  short topDy;
  long lat;
  long lon;
}

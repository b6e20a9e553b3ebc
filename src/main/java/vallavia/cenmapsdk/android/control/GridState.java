package vallavia.cenmapsdk.android.control;

class GridState
{
  GridState(CNMKLocationMgr mgr)
  {
    this.mgr = mgr;
    // The matrix is created and gridKey is set to 0 before any use.
    this.grid = new GridCellMatrix(mgr);
    this.gridKey = 0L;
  }

  final CNMKLocationMgr mgr;
  GridCellMatrix grid;
  long gridKey;
}

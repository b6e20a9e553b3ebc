/*
 * Builds a fixed 8 by 8 grid of GridCell objects, each created up front so no cell is null, all
 * sharing one manager.
 */
package vallavia.cenmapsdk.android.control;

import java.lang.reflect.Array;

class GridCellMatrix
{
  public GridCellMatrix(CNMKLocationMgr mgr)
  {
    this.mgr = mgr;
    this.matrix = ((GridCell[][])Array.newInstance(GridCell.class, new int[] { 8, 8 }));
    for (int r = 0; r < 8; r++)
      for (int c = 0; c < 8; c++)
      {
        this.matrix[r][c] = new GridCell(mgr);
      }
  }

  final CNMKLocationMgr mgr;
  GridCell[][] matrix;
}

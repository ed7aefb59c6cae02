package app.grid;

/**
 * The renderer's grid state as of the last GridDelta.computeChanges, which diffs against it and
 * then stores the new state here.
 */
public class GridCache {
  public byte[] grid, grid1, grid2, grid3, grid4, grid5, grid6, grid7;
  public byte[] gridFromR, gridFromC, gridSize;
  public float[] gridFromAlpha;

  public byte[] shotTypes = GridDelta.EMPTY_BYTES;
  public float[] shotX = GridDelta.EMPTY_FLOATS;
  public float[] shotY = GridDelta.EMPTY_FLOATS;
  public byte[] shotStateTypes;

  public float scrollX;
  public float scrollY;
  public long timestamp;
  public int depth;
}

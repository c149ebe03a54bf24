/*
 * Holds one grid row's settings (minimum height, insets, tightness, whether its index is fixed)
 * and the position and height a layouter writes back. The hierarchic layer placement reads the
 * insets and minimum height of each row and writes its computed position and height. Unlike
 * columns, rows are not comparable.
 */
package y.layout.grid;

/**
 * A row of a <code>PartitionGrid</code>: its settings and the position and height a layouter
 * computed for it.
 */
public class RowDescriptor {
  private int index;
  private boolean indexFixed;
  private double minimumHeight;
  private double topInset;
  private double bottomInset;
  private double tightness;
  private double computedPosition;
  private double computedHeight;

  RowDescriptor(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  /**
   * Package-private, so only the grid renumbers rows; its reordering sets each index to the row's
   * new place in its list.
   */
  void setIndex(int index) {
    this.index = index;
  }

  public boolean isIndexFixed() {
    return indexFixed;
  }

  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  public double getMinimumHeight() {
    return minimumHeight;
  }

  public void setMinimumHeight(double minimumHeight) {
    this.minimumHeight = minimumHeight;
  }

  public double getTopInset() {
    return topInset;
  }

  public void setTopInset(double topInset) {
    this.topInset = topInset;
  }

  public double getBottomInset() {
    return bottomInset;
  }

  public void setBottomInset(double bottomInset) {
    this.bottomInset = bottomInset;
  }

  public double getTightness() {
    return tightness;
  }

  public void setTightness(double tightness) {
    this.tightness = tightness;
  }

  public double getComputedPosition() {
    return computedPosition;
  }

  public void setComputedPosition(double computedPosition) {
    this.computedPosition = computedPosition;
  }

  public double getComputedHeight() {
    return computedHeight;
  }

  public void setComputedHeight(double computedHeight) {
    this.computedHeight = computedHeight;
  }
}

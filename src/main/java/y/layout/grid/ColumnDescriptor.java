/*
 * Holds one grid column's settings (minimum width, insets, tightness, whether its index is fixed)
 * and the position and width a layouter writes back, and orders columns by index. The constructor
 * and setIndex are package-private, so only code in this package sets the index; the grid does so
 * when it creates its columns and when it reorders them, which keeps the index equal to the
 * column's place in the grid's list.
 */
package y.layout.grid;

/**
 * A column of a <code>PartitionGrid</code>: its settings and the position and width a layouter
 * computed for it. Columns compare by index.
 */
public class ColumnDescriptor implements Comparable {
  private int index;
  private boolean indexFixed;
  private double minimumWidth;
  private double leftInset;
  private double rightInset;
  private double tightness;
  private double computedPosition;
  private double computedWidth;

  ColumnDescriptor(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public int compareTo(Object o) {
    // The result is the index difference, so columns with equal index compare as equal; an
    // argument of another class fails the cast.
    return index - ((ColumnDescriptor) o).index;
  }

  void setIndex(int index) {
    this.index = index;
  }

  public boolean isIndexFixed() {
    return indexFixed;
  }

  public void setIndexFixed(boolean indexFixed) {
    this.indexFixed = indexFixed;
  }

  public double getMinimumWidth() {
    return minimumWidth;
  }

  public void setMinimumWidth(double minimumWidth) {
    this.minimumWidth = minimumWidth;
  }

  public double getLeftInset() {
    return leftInset;
  }

  public void setLeftInset(double leftInset) {
    this.leftInset = leftInset;
  }

  public double getRightInset() {
    return rightInset;
  }

  public void setRightInset(double rightInset) {
    this.rightInset = rightInset;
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

  public double getComputedWidth() {
    return computedWidth;
  }

  public void setComputedWidth(double computedWidth) {
    this.computedWidth = computedWidth;
  }
}

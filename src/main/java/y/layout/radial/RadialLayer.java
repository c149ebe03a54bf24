package y.layout.radial;

import y.base.ListCell;
import y.base.YList;

/**
 * One ring of the radial layout: its entries in ring order, which is the order of increasing
 * angle, with the ring radius and the largest node radius on it.
 */
class RadialLayer extends YList {
  private double radius;
  private double maxNodeRadius;

  /** The ring index is not needed: the sequencer keeps the rings in an array by index. */
  RadialLayer(int index) {
  }

  double getRadius() {
    return radius;
  }

  void setRadius(double radius) {
    this.radius = radius;
  }

  double getMaxNodeRadius() {
    return maxNodeRadius;
  }

  void setMaxNodeRadius(double radius) {
    this.maxNodeRadius = radius;
  }

  /** Half the radial width of the ring's band. */
  double getHalfWidth() {
    return maxNodeRadius;
  }

  /** The cyclic neighbour towards smaller angles (clockwise on screen). */
  ListCell nextCell(ListCell cell) {
    return cell.pred() != null ? cell.pred() : lastCell();
  }

  /** The cyclic neighbour towards larger angles (counterclockwise on screen). */
  ListCell prevCell(ListCell cell) {
    return cell.succ() != null ? cell.succ() : firstCell();
  }
}

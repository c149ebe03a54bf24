package y.view;

/**
 * A bend of an edge path, owned by an edge realizer. Bends keep their identity when reinserted.
 */
public class Bend {
  EdgeRealizer owner;
  double x, y;
  boolean selected;

  Bend(EdgeRealizer owner, double x, double y) {
    this.owner = owner;
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
    if (owner != null) {
      owner.setDirty();
    }
  }

  public void moveBy(double dx, double dy) {
    setLocation(x + dx, y + dy);
  }

  public boolean isInBox(double bx, double by, double bw, double bh) {
    return x >= bx && y >= by && x <= bx + bw && y <= by + bh;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * On a change, fires a selection event for this bend with the graph of its edge.
   */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      Graph2D g = owner == null ? null : owner.getOwner();
      if (g != null) {
        g.fireGraph2DSelectionEvent(this);
      }
    }
  }
}

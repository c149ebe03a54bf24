package y.view;

/**
 * A view of a Graph2D that is told when the graph changed.
 */
public interface View {
  void updateView();

  /**
   * Only the given world area needs updating.
   */
  void updateView(double x, double y, double w, double h);
}

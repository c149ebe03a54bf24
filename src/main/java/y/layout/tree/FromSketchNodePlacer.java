package y.layout.tree;

import java.util.Comparator;

/**
 * A node placer that can order the children by their current positions.
 */
public interface FromSketchNodePlacer extends NodePlacer {
  /**
   * Returns a comparator of out-edges by the current position of their targets.
   */
  Comparator createFromSketchComparator();
}

package y.layout.tree;

import java.util.Comparator;

import y.base.Edge;
import y.layout.LayoutGraph;

/**
 * Compares edges by the x-coordinate of the centre of their targets.
 */
public class XCoordComparator implements Comparator {
  public int compare(Object o1, Object o2) {
    final Edge e1 = (Edge) o1;
    final Edge e2 = (Edge) o2;
    final LayoutGraph graph = (LayoutGraph) e1.getGraph();
    return Double.compare(graph.getCenterX(e1.target()), graph.getCenterX(e2.target()));
  }
}

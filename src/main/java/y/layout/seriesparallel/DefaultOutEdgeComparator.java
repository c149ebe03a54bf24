package y.layout.seriesparallel;

import java.util.Comparator;

import y.base.Edge;
import y.util.Comparators;

/**
 * Default order of the out-edges of a node: the order in which the edges appear in the graph.
 */
public class DefaultOutEdgeComparator implements Comparator {
  public int compare(Object o1, Object o2) {
    return Comparators.compare(((Edge) o1).index(), ((Edge) o2).index());
  }
}

package y.algo;

import java.util.Arrays;
import java.util.Comparator;

import y.base.Graph;
import y.base.Node;

/**
 * Node sorting.
 */
public class Sorting {
  private Sorting() {
  }

  /**
   * All nodes in ascending order of degree (stable).
   */
  public static Node[] sortNodesByDegree(Graph g) {
    Node[] a = g.getNodeArray();
    Arrays.sort(a, new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((Node) o1).degree() - ((Node) o2).degree();
      }
    });
    return a;
  }
}

package y.layout.hierarchic.incremental;

/**
 * Keys of the sequence constraint order graph.
 */
public class MementoKeys {
  /** Graph-level provider of the HashMap from node key to order-graph node. */
  public static final Object LOOKUP_KEY = "y.layout.hierarchic.incremental.MementoKeys.LOOKUP_KEY";
  /** Node map of the order graph from each of its nodes to that node's key. */
  public static final Object NODE_KEY = "y.layout.hierarchic.incremental.MementoKeys.NODE_KEY";
}

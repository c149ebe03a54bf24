package y.layout.seriesparallel;

import y.base.Node;

/**
 * Describes one node of the decomposition tree: its type (0 = a single edge, 1 = a series part
 * through a middle node, 2 = a parallel part) and the two nodes of the pair it spans.
 */
class DecompositionInfo {
  private final byte type;
  private final Node first;
  private final Node second;

  DecompositionInfo(byte type, Node first, Node second) {
    this.type = type;
    this.first = first;
    this.second = second;
  }

  byte getType() {
    return type;
  }

  /**
   * Returns the first node of the pair (the upper terminal).
   */
  Node getGraph() {
    return first;
  }

  /**
   * Returns the second node of the pair (the lower terminal).
   */
  Node getEdgeIndex() {
    return second;
  }
}

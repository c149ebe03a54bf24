package y.view;

import y.base.Node;

/**
 * The node type of a Graph2D: a node that carries its realizer.
 */
class GraphNode extends Node {
  NodeRealizer realizer;

  /**
   * Inserts the node into the graph (without a creation event) and binds the realizer to it.
   */
  GraphNode(Graph2D g, NodeRealizer realizer) {
    super(g);
    this.realizer = realizer;
    realizer.bindNode(this);
  }
}

package y.layout.tree;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Sets the ports of the edges at a node: the in-edge's target port and the out-edges' source ports.
 */
public interface PortAssignment {
  void assignPorts(LayoutGraph graph, Node node);
}

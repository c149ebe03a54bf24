package y.layout.seriesparallel;

import java.util.List;

import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Places the ports of a node's edges. In-edges enter at the top, out-edges leave at the bottom;
 * both lists are ordered from left to right.
 */
public interface PortAssignment {
  void assignPorts(LayoutGraph graph, Node node, List inEdges, List outEdges);
}

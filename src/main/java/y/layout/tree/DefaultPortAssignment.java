package y.layout.tree;

import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Puts the ports at the node centre or, if port constraints are considered, at the centre of the
 * side a constraint names; a strong constraint keeps its port.
 */
public class DefaultPortAssignment implements PortAssignment {
  // 0: all ports at the centre; 1: ports by port constraints
  private final byte mode;

  public DefaultPortAssignment() {
    this((byte) 0);
  }

  public DefaultPortAssignment(byte mode) {
    this.mode = mode;
  }

  public void assignPorts(LayoutGraph graph, Node node) {
    for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
      graph.setTargetPointRel(ec.edge(), port(graph, node,
          mode == 1 ? PortConstraint.getTPC(graph, ec.edge()) : null,
          graph.getTargetPointRel(ec.edge())));
    }
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      graph.setSourcePointRel(ec.edge(), port(graph, node,
          mode == 1 ? PortConstraint.getSPC(graph, ec.edge()) : null,
          graph.getSourcePointRel(ec.edge())));
    }
  }

  private static YPoint port(LayoutGraph graph, Node node, PortConstraint pc, YPoint current) {
    if (pc != null && pc.isStrong()) {
      return current;
    }
    final double w = graph.getWidth(node) / 2;
    final double h = graph.getHeight(node) / 2;
    switch (pc == null ? 0 : pc.getSide()) {
      case 1:
        return new YPoint(0, -h);
      case 2:
        return new YPoint(0, h);
      case 4:
        return new YPoint(w, 0);
      case 8:
        return new YPoint(-w, 0);
      default:
        return new YPoint(0, 0);
    }
  }
}

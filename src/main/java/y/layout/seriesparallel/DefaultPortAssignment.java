package y.layout.seriesparallel;

import java.util.List;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LayoutGraph;

/**
 * Puts in-edge ports on the top side and out-edge ports on the bottom side of a node. Mode 0 puts
 * every port at the middle of its side, mode 1 spreads the ports evenly along the side in the
 * given order.
 */
public class DefaultPortAssignment implements PortAssignment {
  private final byte mode;

  public DefaultPortAssignment(byte mode) {
    this.mode = mode;
  }

  public void assignPorts(LayoutGraph graph, Node node, List inEdges, List outEdges) {
    double w = graph.getWidth(node);
    double h = graph.getHeight(node);
    for (int i = 0; i < inEdges.size(); i++) {
      graph.setTargetPointRel((Edge) inEdges.get(i), new YPoint(offset(i, inEdges.size(), w), -h * 0.5));
    }
    for (int i = 0; i < outEdges.size(); i++) {
      graph.setSourcePointRel((Edge) outEdges.get(i), new YPoint(offset(i, outEdges.size(), w), h * 0.5));
    }
  }

  private double offset(int i, int count, double width) {
    return mode == 0 ? 0 : -width * 0.5 + (i + 1) * width / (count + 1);
  }
}

package y.layout.tree;

import java.util.List;

import y.base.DataProvider;
import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;
import y.layout.LabelLayoutData;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;

/**
 * Reserves space for the labels of a node's in-edge in the node's shape. A plain stand-in: the
 * labels are stacked above the node, and later moved beside their edge where that is free, with
 * no search for other places.
 */
class InEdgeLabelSpace {
  private final Node node;
  private final LayoutGraph graph;

  InEdgeLabelSpace(Node node, LayoutGraph graph) {
    this.node = node;
    this.graph = graph;
  }

  /**
   * Stacks the labels of the in-edge on the north side of the shape (side 0, towards the parent,
   * the only side in use), each right of the in-port and spacing apart, and adds their boxes to
   * the shape. Each label is recorded in slots as {label data, node, offset of its corner from the
   * node centre, in-edge, spacing}, so that the labels can be put there once the node has its
   * final place, or spacing beside the edge's segment at the node where they meet no node and no
   * other label there.
   */
  void reserve(GenericTreeLayouter.SubtreeShape shape, byte side, double spacing, List slots) {
    final Edge in = node.firstInEdge();
    final DataProvider dp = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
    if (in == null || dp == null || dp.get(in) == null) {
      return;
    }
    final LabelLayoutData[] labels = (LabelLayoutData[]) dp.get(in);
    final double x = graph.getCenterX(node) + graph.getTargetPointRel(in).getX() + spacing;
    double y = shape.minY;
    for (int i = 0; i < labels.length; i++) {
      y -= spacing + labels[i].getHeight();
      shape.addBox(x, y, x + labels[i].getWidth(), y + labels[i].getHeight());
      slots.add(new Object[]{labels[i], node,
          new YPoint(x - graph.getCenterX(node), y - graph.getCenterY(node)), in,
          Double.valueOf(spacing)});
    }
  }
}

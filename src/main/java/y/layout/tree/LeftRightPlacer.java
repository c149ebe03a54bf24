package y.layout.tree;

import java.util.Comparator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.BorderLine;
import y.layout.LayoutGraph;

/**
 * Places the children of a node alternately west and east of a vertical bus that leaves the node
 * downwards, row by row; the last child may go centred below the bus.
 */
public class LeftRightPlacer extends AbstractRotatableNodePlacer implements FromSketchNodePlacer {
  private boolean placeLastOnBottom;
  private double horizontalDistance = 10.0d;
  private double verticalDistance = 20.0d;

  public LeftRightPlacer() {
    this(Matrix.DEFAULT);
  }

  public LeftRightPlacer(Matrix modificationMatrix) {
    super(modificationMatrix);
  }

  /** Specifies whether the last child is placed centred below the bus. */
  public void setPlaceLastOnBottom(boolean placeLastOnBottom) {
    this.placeLastOnBottom = placeLastOnBottom;
  }

  /** Sets the distance between the bus and the children. */
  public void setHorizontalDistance(double horizontalDistance) {
    this.horizontalDistance = horizontalDistance;
  }

  /** Sets the distance between the node and the first row, and between rows. */
  public void setVerticalDistance(double verticalDistance) {
    this.verticalDistance = verticalDistance;
  }

  /**
   * Children at even positions lie west of the bus and connect on their east side, the others
   * east of it and connect on their west side; a last child placed below connects on its north.
   */
  protected byte determineChildConnector(Node child) {
    final Node parent = child.firstInEdge().source();
    int i = 0;
    for (Edge e = parent.firstOutEdge(); e.target() != child; e = e.nextOutEdge()) {
      i++;
    }
    if (placeLastOnBottom && i == parent.outDegree() - 1) {
      return 0;
    }
    return i % 2 == 0 ? (byte) 1 : (byte) 3;
  }

  protected SubtreeShapeView placeSubtree(Node root, byte parentConnector) {
    final SubtreeShapeView ctx = createRootNodeShape(root);
    final SubtreeShapeView[] children = createChildShapes(root);
    final double rootBottom = ctx.getMaxY();
    final int bottom = placeLastOnBottom ? children.length - 1 : children.length;
    double y = rootBottom + verticalDistance;
    int i = 0;
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), i++) {
      final Edge e = ec.edge();
      final SubtreeShapeView child = children[i];
      final double sx = graph.getSourcePointAbs(e).getX();
      if (i == bottom) {
        child.move(sx - child.nodeCenterX(), y - child.getMinY());
        final double busY = child.getMinY() - verticalDistance / 2;
        connect(ctx, e, child, child.getConnectorX() == sx ? new double[0]
            : new double[]{child.getConnectorX(), busY, sx, busY});
      } else {
        child.move(i % 2 == 0 ? sx - horizontalDistance - child.getMaxX()
            : sx + horizontalDistance - child.getMinX(), y - child.getMinY());
        connect(ctx, e, child, new double[]{sx, child.getConnectorY()});
        if (i % 2 == 1 || i == bottom - 1) {
          y = ctx.getMaxY() + verticalDistance;
        }
      }
      ctx.addVerticalLine(new BorderLine(rootBottom, child.getConnectorY(), sx));
    }
    return ctx;
  }

  /**
   * Orders the edges by the y, then the x, of their targets' centres.
   */
  public Comparator createFromSketchComparator() {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        final Node t1 = ((Edge) o1).target();
        final Node t2 = ((Edge) o2).target();
        final LayoutGraph g = (LayoutGraph) t1.getGraph();
        final int byY = Double.compare(g.getCenterY(t1), g.getCenterY(t2));
        return byY != 0 ? byY : Double.compare(g.getCenterX(t1), g.getCenterX(t2));
      }
    };
  }
}

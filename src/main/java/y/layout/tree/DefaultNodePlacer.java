package y.layout.tree;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.BorderLine;

/**
 * Places the children of a node in one row below it, or stacked on one side of a vertical bus that
 * leaves the node downwards.
 */
public class DefaultNodePlacer extends AbstractRotatableNodePlacer {
  // 0: one row below the root; 1: stacked west of the bus; 3: stacked east of the bus
  private byte childPlacement;
  // 3: straight edges; 1: orthogonal through a bus between root and row; 2: down the bus of a
  // stack, then across into the child
  private byte routingStyle = 1;
  private double verticalDistance = 40.0d;
  private double horizontalDistance = 20.0d;
  private double verticalAlignment = 0.5d;

  public DefaultNodePlacer() {
    super(Matrix.DEFAULT);
  }

  public DefaultNodePlacer(byte childPlacement, byte rootAlignment, byte routingStyle,
      double verticalDistance, double horizontalDistance) {
    this();
    this.childPlacement = childPlacement;
    this.routingStyle = routingStyle;
    this.verticalDistance = verticalDistance;
    this.horizontalDistance = horizontalDistance;
  }

  public void setChildPlacement(byte childPlacement) {
    this.childPlacement = childPlacement;
  }

  /**
   * Not needed: the child placement decides the root alignment (a row is centred below the root,
   * the bus of a stack leaves the root's out-port).
   */
  public void setRootAlignment(byte rootAlignment) {
  }

  public void setRoutingStyle(byte routingStyle) {
    this.routingStyle = routingStyle;
  }

  /** Sets the distance between a node and its children, and between stacked children. */
  public void setVerticalDistance(double verticalDistance) {
    this.verticalDistance = verticalDistance;
  }

  /** Sets the distance between children in a row, and between a stack and its bus. */
  public void setHorizontalDistance(double horizontalDistance) {
    this.horizontalDistance = horizontalDistance;
  }

  /** Sets how children of different heights in a row are aligned: 0 top, 0.5 centre, 1 bottom. */
  public void setVerticalAlignment(double verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }

  protected byte determineChildConnector(Node child) {
    return childPlacement == 1 ? (byte) 1 : childPlacement == 3 ? (byte) 3 : (byte) 0;
  }

  protected SubtreeShapeView placeSubtree(Node root, byte parentConnector) {
    final SubtreeShapeView ctx = createRootNodeShape(root);
    final SubtreeShapeView[] children = createChildShapes(root);
    final double rootBottom = ctx.getMaxY();
    if (children.length == 0) {
      return ctx;
    }
    if (childPlacement == 1 || childPlacement == 3) {
      int i = 0;
      for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), i++) {
        final Edge e = ec.edge();
        final SubtreeShapeView child = children[i];
        final double sx = graph.getSourcePointAbs(e).getX();
        child.move(0, ctx.getMaxY() + verticalDistance - child.getMinY());
        child.move(childPlacement == 1
            ? sx - horizontalDistance - child.getMaxX() : sx + horizontalDistance - child.getMinX(), 0);
        if (routingStyle == 3) {
          connect(ctx, e, child, new double[0]);
        } else {
          connect(ctx, e, child, new double[]{sx, child.getConnectorY()});
          ctx.addVerticalLine(new BorderLine(rootBottom, child.getConnectorY(), sx));
        }
      }
      return ctx;
    }
    double height = 0;
    for (int i = 0; i < children.length; i++) {
      height = Math.max(height, children[i].nodeHeight());
    }
    for (int i = 0; i < children.length; i++) {
      children[i].move(0, rootBottom + verticalDistance
          + (height - children[i].nodeHeight()) * verticalAlignment - children[i].nodeTop());
    }
    packRow(children, horizontalDistance);
    alignRoot(ctx, children, false);
    connectRow(ctx, root, children, routingStyle != 3, rootBottom + verticalDistance / 2);
    return ctx;
  }
}

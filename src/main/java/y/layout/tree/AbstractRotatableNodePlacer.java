package y.layout.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import y.base.DataMap;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.BorderLine;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/**
 * Base class of node placers that work in their own frame, given by a modification matrix, and
 * place the subtree shapes of the children through {@link SubtreeShapeView} views.
 * <p>
 * The only matrix is {@link Matrix#DEFAULT}, the identity, so the placer's frame (y grows towards
 * the children) is the real one.
 * </p>
 */
public abstract class AbstractRotatableNodePlacer implements NodePlacer {
  /** Must stay false. */
  public static boolean z;

  protected DataProvider nodeShapeProvider;
  protected DataProvider subtreeShapeProvider;
  protected LayoutGraph graph;
  protected List createdChildren;
  protected double spacing = 20.0d;

  private final Matrix modificationMatrix;

  protected AbstractRotatableNodePlacer(Matrix modificationMatrix) {
    this.modificationMatrix = modificationMatrix;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  public Matrix getModificationMatrix() {
    return modificationMatrix;
  }

  /**
   * Returns the side of the child's subtree at which it is connected: 0 north, 1 east, 2 south,
   * 3 west, in the placer's frame.
   */
  protected abstract byte determineChildConnector(Node child);

  public void determineChildConnectors(Node parent, DataMap connectorMap) {
    for (EdgeCursor ec = parent.outEdges(); ec.ok(); ec.next()) {
      final Node child = ec.edge().target();
      connectorMap.setInt(child, translateDirectionToReal(determineChildConnector(child)));
    }
  }

  /**
   * Places the subtree of root; the side of the connector to the parent is given in the placer's
   * frame.
   */
  protected abstract SubtreeShapeView placeSubtree(Node root, byte parentConnector);

  public GenericTreeLayouter.SubtreeShape placeSubtree(DataProvider nodeShapeProvider,
      DataProvider subtreeShapeProvider, LayoutGraph graph, Node root, byte parentConnectorDirection) {
    this.nodeShapeProvider = nodeShapeProvider;
    this.subtreeShapeProvider = subtreeShapeProvider;
    this.graph = graph;
    this.createdChildren = new ArrayList();
    return placeSubtree(root, parentConnectorDirection).getShape();
  }

  public Processor createProcessor(GenericTreeLayouter layouter, LayoutGraph graph, Node root) {
    return null;
  }

  public Comparator createComparator() {
    return null;
  }

  /**
   * Returns a view of the root's node shape; the placer grows it into the subtree shape.
   */
  protected SubtreeShapeView createRootNodeShape(Node root) {
    return new SubtreeShapeView((GenericTreeLayouter.SubtreeShape) nodeShapeProvider.get(root));
  }

  /**
   * Returns a view of the child's placed subtree shape.
   */
  protected SubtreeShapeView createSubtreeShape(Node child) {
    final SubtreeShapeView view =
        new SubtreeShapeView((GenericTreeLayouter.SubtreeShape) subtreeShapeProvider.get(child));
    createdChildren.add(view);
    return view;
  }

  /**
   * Returns the routing bounds of the edge to a child: bound 0 is the edge's source point.
   */
  protected AbstractRoutingBounds.EdgeTargetBounds createEdgeTargetBounds(Edge edge,
      SubtreeShapeView child) {
    return new AbstractRoutingBounds.EdgeTargetBounds(modificationMatrix, graph, edge, child);
  }

  /**
   * Returns the routing bounds of a node in its subtree: bound 0 is the bare node box, bound 1 the
   * whole subtree, whose connector the aligners move.
   */
  protected AbstractRoutingBounds.NodeBounds createNodeBounds(Node node, SubtreeShapeView subtree) {
    return new AbstractRoutingBounds.NodeBounds(
        new SubtreeShapeView(new GenericTreeLayouter.SubtreeShape(graph, node)), subtree);
  }

  /**
   * Returns the port constraint at the target of the node's in-edge, or one for any side.
   */
  protected PortConstraint getPortConstraint(Node node) {
    final PortConstraint pc = node.firstInEdge() == null
        ? null : PortConstraint.getTPC(graph, node.firstInEdge());
    return pc != null ? pc : PortConstraint.create((byte) 0, false);
  }

  /** Turns a direction of the placer's frame into a real one; the identity for DEFAULT. */
  protected int translateDirectionToReal(byte direction) {
    return direction;
  }

  /** Turns a real point into one of the matrix's frame; the identity for DEFAULT. */
  static YPoint translatePoint(Matrix matrix, YPoint point) {
    return point;
  }

  /**
   * Moves the children's subtrees, in the given order, into one row from west to east, each at
   * least distance away from the ones before it.
   */
  static void packRow(SubtreeShapeView[] children, double distance) {
    if (children.length == 0) {
      return;
    }
    final BorderLine east = new BorderLine(children[0].getMinX());
    children[0].addToEastBorder(east);
    for (int i = 1; i < children.length; i++) {
      // boxes less than distance apart vertically count as side by side
      final BorderLine grown = east.createCopy(false, false);
      grown.grow(distance, distance, true);
      children[i].moveEastOf(grown, distance);
      children[i].addToEastBorder(east);
    }
  }

  /**
   * Moves the children together so that the root is centred over the outer children's nodes, or
   * over the median child's node.
   */
  static void alignRoot(SubtreeShapeView root, SubtreeShapeView[] children, boolean median) {
    if (children.length == 0) {
      return;
    }
    final int n = children.length;
    final double x = median
        ? (children[(n - 1) / 2].nodeCenterX() + children[n / 2].nodeCenterX()) / 2
        : (children[0].nodeCenterX() + children[n - 1].nodeCenterX()) / 2;
    for (int i = 0; i < n; i++) {
      children[i].move(root.nodeCenterX() - x, 0);
    }
  }

  /**
   * Routes the edge into the child's connector through the given bends, listed from the child
   * outwards as x, y pairs, and merges the child into the subtree.
   */
  void connect(SubtreeShapeView subtree, Edge edge, SubtreeShapeView child, double[] bends) {
    final AbstractRoutingBounds.EdgeTargetBounds bounds = createEdgeTargetBounds(edge, child);
    for (int i = 0; i < bends.length; i += 2) {
      child.moveConnector(bends[i], bends[i + 1]);
    }
    bounds.appendTargets();
    subtree.mergeWith(child);
  }

  /**
   * Routes the edges of root to the children in one row: straight, or orthogonal down to a bus at
   * busY, across and down into each child. The bus joins the subtree's shape.
   */
  void connectRow(SubtreeShapeView subtree, Node root, SubtreeShapeView[] children,
      boolean orthogonal, double busY) {
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    int i = 0;
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next(), i++) {
      final Edge e = ec.edge();
      final double sx = graph.getSourcePointAbs(e).getX();
      final double tx = children[i].getConnectorX();
      if (orthogonal && sx != tx) {
        connect(subtree, e, children[i], new double[]{tx, busY, sx, busY});
        minX = Math.min(minX, Math.min(sx, tx));
        maxX = Math.max(maxX, Math.max(sx, tx));
      } else {
        connect(subtree, e, children[i], new double[0]);
      }
    }
    if (minX < maxX) {
      subtree.addHorizontalLine(new BorderLine(minX, maxX, busY));
    }
  }

  /**
   * Returns views of the placed subtrees of the root's children, in out-edge order.
   */
  SubtreeShapeView[] createChildShapes(Node root) {
    final SubtreeShapeView[] children = new SubtreeShapeView[root.outDegree()];
    int i = 0;
    for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
      children[i++] = createSubtreeShape(ec.edge().target());
    }
    return children;
  }

  /**
   * The frame of a node placer relative to the real one. Only the identity exists.
   */
  public static class Matrix {
    /** The identity: the children are placed below their root. */
    public static final Matrix DEFAULT = new Matrix();

    private Matrix() {
    }

    /** The matrix that turns real sizes into sizes of the placer's frame. */
    Matrix inverse() {
      return this;
    }
  }

  /**
   * Where a root is placed above its children.
   */
  public static class RootAlignment {
    /** Centred over its outer children. */
    public static final RootAlignment CENTER = new RootAlignment(false);
    /** Centred over its median child. */
    public static final RootAlignment MEDIAN = new RootAlignment(true);

    final boolean median;

    private RootAlignment(boolean median) {
      this.median = median;
    }
  }
}

package y.layout;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YRectangle;

/**
 * A graph with a layout for each of its nodes, edges and labels. Node geometry is read and
 * written through the node layouts; edge end points are stored relative to the node centers.
 */
public abstract class LayoutGraph extends Graph implements GraphLayout {
  public static boolean z;
  private LabelLayoutFactory labelFactory;

  protected LayoutGraph() {
  }

  /**
   * Copies the given nodes of g and the edges between them.
   */
  protected LayoutGraph(LayoutGraph g, YCursor subset) {
    super(g, subset);
  }

  public abstract NodeLayout getLayout(Node node);

  public abstract EdgeLayout getLayout(Edge edge);

  public abstract NodeLabelLayout[] getLabelLayout(Node node);

  public abstract EdgeLabelLayout[] getLabelLayout(Edge edge);

  public abstract Node getFeature(NodeLabelLayout labelLayout);

  public abstract Edge getFeature(EdgeLabelLayout labelLayout);

  protected abstract LabelLayoutFactory createLabelFactory();

  /**
   * Returns the label factory of this graph, created on first use.
   */
  public LabelLayoutFactory getLabelFactory() {
    if (labelFactory == null) {
      labelFactory = createLabelFactory();
    }
    return labelFactory;
  }

  public NodeLayout getNodeLayout(Object node) {
    return getLayout((Node) node);
  }

  public EdgeLayout getEdgeLayout(Object edge) {
    return getLayout((Edge) edge);
  }

  public NodeLabelLayout[] getNodeLabelLayout(Object node) {
    return getLabelLayout((Node) node);
  }

  public EdgeLabelLayout[] getEdgeLabelLayout(Object edge) {
    return getLabelLayout((Edge) edge);
  }

  /**
   * The smallest rectangle holding all nodes, bends and edge end points; an empty rectangle at
   * the origin for an empty graph.
   */
  public Rectangle getBoundingBox() {
    Rectangle2D r = null;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Rectangle2D b = new Rectangle2D.Double(getX(v), getY(v), getWidth(v), getHeight(v));
      if (r == null) {
        r = b;
      } else {
        r.add(b);
      }
    }
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      for (Iterator it = getPathList(ec.edge()).iterator(); it.hasNext();) {
        YPoint p = (YPoint) it.next();
        if (r == null) {
          r = new Rectangle2D.Double(p.x, p.y, 0, 0);
        } else {
          r.add(p.x, p.y);
        }
      }
    }
    return r == null ? new Rectangle(0, 0, -1, -1) : r.getBounds();
  }

  public YPoint getCenter(Node v) {
    return new YPoint(getCenterX(v), getCenterY(v));
  }

  public double getCenterX(Node v) {
    NodeLayout nl = getLayout(v);
    return nl.getX() + nl.getWidth() / 2.0;
  }

  public double getCenterY(Node v) {
    NodeLayout nl = getLayout(v);
    return nl.getY() + nl.getHeight() / 2.0;
  }

  public double getX(Node v) {
    return getLayout(v).getX();
  }

  public double getY(Node v) {
    return getLayout(v).getY();
  }

  public double getWidth(Node v) {
    return getLayout(v).getWidth();
  }

  public double getHeight(Node v) {
    return getLayout(v).getHeight();
  }

  public YDimension getSize(Node v) {
    return new YDimension(getWidth(v), getHeight(v));
  }

  public YRectangle getRectangle(Node v) {
    return new YRectangle(getX(v), getY(v), getWidth(v), getHeight(v));
  }

  public void setCenter(Node v, double x, double y) {
    NodeLayout nl = getLayout(v);
    nl.setLocation(x - nl.getWidth() / 2.0, y - nl.getHeight() / 2.0);
  }

  public void setCenter(Node v, YPoint p) {
    setCenter(v, p.x, p.y);
  }

  public void setLocation(Node v, double x, double y) {
    getLayout(v).setLocation(x, y);
  }

  public void setSize(Node v, double width, double height) {
    getLayout(v).setSize(width, height);
  }

  public void setSize(Node v, YDimension size) {
    setSize(v, size.getWidth(), size.getHeight());
  }

  /**
   * Absolute source point, bends and absolute target point.
   */
  public YPointPath getPath(Edge e) {
    return new YPointPath(getPathList(e));
  }

  /**
   * Absolute source point, bends and absolute target point as a fresh list.
   */
  public YList getPathList(Edge e) {
    YList list = getPointList(e);
    list.addFirst(getSourcePointAbs(e));
    list.addLast(getTargetPointAbs(e));
    return list;
  }

  /**
   * The bends of the edge as a fresh list.
   */
  public YList getPointList(Edge e) {
    EdgeLayout el = getLayout(e);
    YList list = new YList();
    for (int i = 0; i < el.pointCount(); i++) {
      list.add(el.getPoint(i));
    }
    return list;
  }

  /**
   * Sets the whole path: the first point becomes the source point, the last the target point
   * and the points between become the bends.
   */
  public void setPath(Edge e, YList path) {
    YList bends = new YList(path);
    YPoint s = (YPoint) bends.pop();
    YPoint t = (YPoint) bends.popLast();
    setPoints(e, bends);
    setSourcePointAbs(e, s);
    setTargetPointAbs(e, t);
  }

  /**
   * Replaces the bends of the edge.
   */
  public void setPoints(Edge e, YList points) {
    EdgeLayout el = getLayout(e);
    el.clearPoints();
    for (Iterator it = points.iterator(); it.hasNext();) {
      YPoint p = (YPoint) it.next();
      el.addPoint(p.x, p.y);
    }
  }

  public YPoint getSourcePointAbs(Edge e) {
    YPoint p = getLayout(e).getSourcePoint();
    return new YPoint(p.x + getCenterX(e.source()), p.y + getCenterY(e.source()));
  }

  public YPoint getTargetPointAbs(Edge e) {
    YPoint p = getLayout(e).getTargetPoint();
    return new YPoint(p.x + getCenterX(e.target()), p.y + getCenterY(e.target()));
  }

  public YPoint getSourcePointRel(Edge e) {
    return getLayout(e).getSourcePoint();
  }

  public YPoint getTargetPointRel(Edge e) {
    return getLayout(e).getTargetPoint();
  }

  public void setSourcePointAbs(Edge e, YPoint p) {
    getLayout(e).setSourcePoint(new YPoint(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
  }

  public void setTargetPointAbs(Edge e, YPoint p) {
    getLayout(e).setTargetPoint(new YPoint(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
  }

  public void setSourcePointRel(Edge e, YPoint p) {
    getLayout(e).setSourcePoint(p);
  }

  public void setTargetPointRel(Edge e, YPoint p) {
    getLayout(e).setTargetPoint(p);
  }
}

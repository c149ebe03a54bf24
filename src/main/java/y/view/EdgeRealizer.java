package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import y.base.Edge;
import y.geom.YPoint;
import y.layout.EdgeLayout;

/**
 * The visual representation of an edge: end points relative to the node centres, bends, arrows,
 * labels, layer and selection state. It is the edge layout that layouters read and write on a Graph2D.
 */
public abstract class EdgeRealizer implements EdgeLayout {
  /** Keys of the node ports the ends are bound to (see NodePort). */
  Object sourcePortKey, targetPortKey;

  Edge edge;
  final ArrayList bends = new ArrayList();
  final ArrayList labels = new ArrayList();
  YPoint sourcePoint = new YPoint(0, 0), targetPoint = new YPoint(0, 0);
  Arrow sourceArrow = Arrow.NONE, targetArrow = Arrow.NONE;
  byte layer;
  boolean selected;

  public EdgeRealizer() {
  }

  /**
   * Copies end points, port keys, bends, arrows, labels, layer and selection state.
   */
  public EdgeRealizer(EdgeRealizer r) {
    sourcePortKey = r.sourcePortKey;
    targetPortKey = r.targetPortKey;
    sourcePoint = r.sourcePoint;
    targetPoint = r.targetPoint;
    sourceArrow = r.sourceArrow;
    targetArrow = r.targetArrow;
    layer = r.layer;
    selected = r.selected;
    for (int i = 0; i < r.bends.size(); i++) {
      Bend b = (Bend) r.bends.get(i);
      Bend c = new Bend(this, b.x, b.y);
      c.selected = b.selected;
      bends.add(c);
    }
    for (int i = 0; i < r.labels.size(); i++) {
      addLabel(((EdgeLabel) r.labels.get(i)).createCopy());
    }
  }

  public EdgeRealizer createCopy() {
    return createCopy(this);
  }

  /**
   * Returns a copy of the given realizer with the type of this one.
   */
  public abstract EdgeRealizer createCopy(EdgeRealizer r);

  /**
   * The path shape through the given points (clipped source end, bends, clipped target end).
   */
  protected abstract GeneralPath calcPath(YPoint[] points);

  public void bindEdge(Edge e) {
    edge = e;
    setDirty();
  }

  public Edge getEdge() {
    return edge;
  }

  /**
   * The graph of the bound edge, or null if the realizer is not bound to an edge in a graph.
   */
  public Graph2D getOwner() {
    return edge != null && edge.getGraph() instanceof Graph2D ? (Graph2D) edge.getGraph() : null;
  }

  public NodeRealizer getSourceRealizer() {
    Graph2D g = getOwner();
    return g == null ? null : g.getRealizer(edge.source());
  }

  public NodeRealizer getTargetRealizer() {
    Graph2D g = getOwner();
    return g == null ? null : g.getRealizer(edge.target());
  }

  /**
   * Marks the derived geometry (label boxes) for recomputation.
   */
  public void setDirty() {
    for (int i = 0; i < labels.size(); i++) {
      ((EdgeLabel) labels.get(i)).setOffsetDirty();
    }
  }

  public YPoint getSourcePoint() {
    return sourcePoint;
  }

  public YPoint getTargetPoint() {
    return targetPoint;
  }

  public void setSourcePoint(YPoint p) {
    sourcePoint = p;
    setDirty();
  }

  public void setTargetPoint(YPoint p) {
    targetPoint = p;
    setDirty();
  }

  public int pointCount() {
    return bends.size();
  }

  public YPoint getPoint(int i) {
    Bend b = getBend(i);
    return new YPoint(b.x, b.y);
  }

  public void setPoint(int i, double x, double y) {
    getBend(i).setLocation(x, y);
  }

  public void addPoint(double x, double y) {
    bends.add(new Bend(this, x, y));
    setDirty();
  }

  /**
   * Removes all bends; the bend objects can be reinserted.
   */
  public void clearPoints() {
    bends.clear();
    setDirty();
  }

  public int bendCount() {
    return bends.size();
  }

  public Bend getBend(int i) {
    return (Bend) bends.get(i);
  }

  /**
   * A cursor over a snapshot of the bends, so bends may be removed while walking.
   */
  public BendCursor bends() {
    return new BendList.ArrayCursor(bends.toArray());
  }

  /**
   * Puts bend b back into this path, before ref if where is 1, after ref if where is 0.
   * A null ref means the end of the path for 1 and its start for 0.
   */
  public void reInsertBend(Bend b, Bend ref, int where) {
    int i;
    if (ref == null) {
      i = where == 1 ? bends.size() : 0;
    } else {
      i = NodeRealizer.indexOf(bends, ref) + (where == 1 ? 0 : 1);
    }
    b.owner = this;
    bends.add(i, b);
    setDirty();
  }

  public void removeBend(Bend b) {
    bends.remove(NodeRealizer.indexOf(bends, b));
    setDirty();
  }

  public Arrow getSourceArrow() {
    return sourceArrow;
  }

  public void setSourceArrow(Arrow a) {
    sourceArrow = a;
  }

  public Arrow getTargetArrow() {
    return targetArrow;
  }

  public void setTargetArrow(Arrow a) {
    targetArrow = a;
  }

  public int labelCount() {
    return labels.size();
  }

  public EdgeLabel getLabel(int i) {
    return (EdgeLabel) labels.get(i);
  }

  public void addLabel(EdgeLabel label) {
    label.realizer = this;
    label.setOffsetDirty();
    labels.add(label);
  }

  public void removeLabel(EdgeLabel label) {
    labels.remove(label);
  }

  public void removeLabel(int i) {
    labels.remove(i);
  }

  /**
   * A new label that knows this realizer but is not added yet.
   */
  public EdgeLabel createEdgeLabel() {
    EdgeLabel l = new EdgeLabel();
    l.realizer = this;
    return l;
  }

  public void setLabelText(String text) {
    if (labels.isEmpty()) {
      addLabel(createEdgeLabel());
    }
    getLabel(0).setText(text);
  }

  public String getLabelText() {
    return labels.isEmpty() ? "" : getLabel(0).getText();
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * On a change, fires a selection event for the edge with its graph.
   */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      Graph2D g = getOwner();
      if (g != null) {
        g.fireGraph2DSelectionEvent(edge);
      }
    }
  }

  public byte getLayer() {
    return layer;
  }

  public void setLayer(byte layer) {
    this.layer = layer;
  }

  /**
   * Absolute point where the path leaves the source node (or the shape of its source port).
   */
  public Point2D getSourceIntersection() {
    YPoint p = calcPoints()[0];
    return new Point2D.Double(p.x, p.y);
  }

  /**
   * The path points: source end clipped at the source node, the bends, target end clipped at the target node.
   */
  YPoint[] calcPoints() {
    NodeRealizer sr = getSourceRealizer(), tr = getTargetRealizer();
    YPoint[] p = new YPoint[bends.size() + 2];
    p[0] = sr == null ? sourcePoint : new YPoint(sr.getCenterX() + sourcePoint.x, sr.getCenterY() + sourcePoint.y);
    p[p.length - 1] = tr == null ? targetPoint : new YPoint(tr.getCenterX() + targetPoint.x, tr.getCenterY() + targetPoint.y);
    for (int i = 0; i < bends.size(); i++) {
      p[i + 1] = getPoint(i);
    }
    if (sr != null) {
      p[0] = clipEnd(sr, sourcePortKey, p[0], p[1]);
      p[p.length - 1] = clipEnd(tr, targetPortKey, p[p.length - 1], p[p.length - 2]);
    }
    return p;
  }

  private static YPoint clipEnd(NodeRealizer nr, Object key, YPoint end, YPoint next) {
    Point2D.Double r = new Point2D.Double();
    NodePort port = key == null ? null : nr.portForKey(key);
    boolean found = port != null ? port.findIntersection(end.x, end.y, next.x, next.y, r)
        : nr.findIntersection(end.x, end.y, next.x, next.y, r);
    return found ? new YPoint(r.x, r.y) : end;
  }

  /**
   * Whether the point lies within 3 units of the path.
   */
  public boolean contains(double x, double y) {
    return new BasicStroke(6).createStrokedShape(calcPath(calcPoints())).contains(x, y);
  }

  /**
   * Enlarges r by the end points, bends and labels of this edge.
   */
  public void calcUnionRect(Rectangle2D r) {
    YPoint[] p = calcPoints();
    for (int i = 0; i < p.length; i++) {
      NodeRealizer.union(r, p[i].x, p[i].y, 0, 0);
    }
    for (int i = 0; i < labels.size(); i++) {
      Rectangle2D b = ((EdgeLabel) labels.get(i)).getBounds2D();
      NodeRealizer.union(r, b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }
  }

  /**
   * Paints path, arrows, selected bends and labels.
   */
  public void paint(Graphics2D g) {
    YPoint[] p = calcPoints();
    boolean sel = selected && YRenderingHints.isSelectionPaintingEnabled(g);
    g.setColor(sel ? Color.blue : Color.black);
    g.draw(calcPath(p));
    int n = p.length;
    targetArrow.paint(g, p[n - 1].x, p[n - 1].y, p[n - 1].x - p[n - 2].x, p[n - 1].y - p[n - 2].y);
    sourceArrow.paint(g, p[0].x, p[0].y, p[0].x - p[1].x, p[0].y - p[1].y);
    for (int i = 0; i < bends.size(); i++) {
      Bend b = getBend(i);
      if (sel || b.selected) {
        g.fill(new Rectangle2D.Double(b.x - 3, b.y - 3, 6, 6));
      }
    }
    for (int i = 0; i < labels.size(); i++) {
      ((EdgeLabel) labels.get(i)).paint(g);
    }
  }
}

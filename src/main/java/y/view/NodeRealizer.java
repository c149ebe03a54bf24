package y.view;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import y.base.EdgeCursor;
import y.base.Node;
import y.layout.NodeLayout;

/**
 * The visual representation of a node: its box, layer, selection state, labels and ports.
 * It is the node layout that layouters read and write on a Graph2D.
 */
public abstract class NodeRealizer implements NodeLayout {
  /** Flow flag; stays 0. */
  public static int flowMode;

  double x, y, width = 30, height = 30;
  byte layer;
  boolean selected;
  Node node;
  final ArrayList labels = new ArrayList();
  final ArrayList ports = new ArrayList();
  /** One key object per port, same index as ports; copies keep the keys. */
  final ArrayList portKeys = new ArrayList();

  public NodeRealizer() {
  }

  /**
   * Copies geometry, layer, selection state, labels and ports (ports keep their keys).
   */
  public NodeRealizer(NodeRealizer r) {
    x = r.x;
    y = r.y;
    width = r.width;
    height = r.height;
    layer = r.layer;
    selected = r.selected;
    for (int i = 0; i < r.labels.size(); i++) {
      addLabel(((NodeLabel) r.labels.get(i)).createCopy());
    }
    for (int i = 0; i < r.ports.size(); i++) {
      NodePort p = ((NodePort) r.ports.get(i)).createCopy();
      ports.add(p);
      portKeys.add(r.portKeys.get(i));
      p.bindRealizer(this);
    }
  }

  public NodeRealizer createCopy() {
    return createCopy(this);
  }

  /**
   * Returns a copy of the given realizer with the type of this one.
   */
  public abstract NodeRealizer createCopy(NodeRealizer r);

  /**
   * Paints the node body (no labels, no ports).
   */
  protected abstract void paintNode(Graphics2D g);

  public void bindNode(Node v) {
    node = v;
  }

  public Node getNode() {
    return node;
  }

  /**
   * The graph of the bound node, or null if unbound or removed.
   */
  public Graph2D getGraph2D() {
    return node != null && node.getGraph() instanceof Graph2D ? (Graph2D) node.getGraph() : null;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public double getCenterX() {
    return x + width / 2;
  }

  public double getCenterY() {
    return y + height / 2;
  }

  public void setCenter(double cx, double cy) {
    setLocation(cx - width / 2, cy - height / 2);
  }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
    boundsChanged();
  }

  /**
   * Resizes about the upper left corner; ports keep their model parameter, so bound edge ends follow.
   */
  public void setSize(double w, double h) {
    width = w;
    height = h;
    boundsChanged();
    for (int i = 0; i < ports.size(); i++) {
      ((NodePort) ports.get(i)).refresh();
    }
  }

  public void moveBy(double dx, double dy) {
    setLocation(x + dx, y + dy);
  }

  /**
   * Marks the labels of this node and of its edges for recomputation.
   */
  void boundsChanged() {
    for (int i = 0; i < labels.size(); i++) {
      ((NodeLabel) labels.get(i)).setOffsetDirty();
    }
    Graph2D g = getGraph2D();
    if (g != null) {
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        g.getRealizer(ec.edge()).setDirty();
      }
    }
  }

  /**
   * Whether the node box lies completely inside the given box.
   */
  public boolean isInBox(double bx, double by, double bw, double bh) {
    return x >= bx && y >= by && x + width <= bx + bw && y + height <= by + bh;
  }

  /**
   * Whether the point lies in the node box.
   */
  public boolean contains(double px, double py) {
    return px >= x && py >= y && px <= x + width && py <= y + height;
  }

  /**
   * Finds where the segment from (ix,iy) inside to (ox,oy) outside leaves the node box.
   */
  public boolean findIntersection(double ix, double iy, double ox, double oy, Point2D result) {
    return clip(x, y, width, height, ix, iy, ox, oy, result);
  }

  /**
   * Point where the segment from an inside point to an outside point leaves the box.
   */
  static boolean clip(double bx, double by, double bw, double bh,
                      double ix, double iy, double ox, double oy, Point2D result) {
    boolean in = ix >= bx && iy >= by && ix <= bx + bw && iy <= by + bh;
    boolean out = ox >= bx && oy >= by && ox <= bx + bw && oy <= by + bh;
    if (!in || out) {
      return false;
    }
    double dx = ox - ix, dy = oy - iy, t = 1;
    if (dx > 0) {
      t = Math.min(t, (bx + bw - ix) / dx);
    } else if (dx < 0) {
      t = Math.min(t, (bx - ix) / dx);
    }
    if (dy > 0) {
      t = Math.min(t, (by + bh - iy) / dy);
    } else if (dy < 0) {
      t = Math.min(t, (by - iy) / dy);
    }
    result.setLocation(ix + t * dx, iy + t * dy);
    return true;
  }

  /**
   * Adds a box to r; a rectangle with negative width or height counts as empty.
   */
  static void union(Rectangle2D r, double bx, double by, double bw, double bh) {
    if (r.getWidth() < 0 || r.getHeight() < 0) {
      r.setFrame(bx, by, bw, bh);
    } else {
      r.add(new Rectangle2D.Double(bx, by, bw, bh));
    }
  }

  /**
   * Enlarges r by the node box, its labels and its ports.
   */
  public void calcUnionRect(Rectangle2D r) {
    union(r, x, y, width, height);
    for (int i = 0; i < labels.size(); i++) {
      Rectangle2D b = ((NodeLabel) labels.get(i)).getBounds2D();
      union(r, b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }
    for (int i = 0; i < ports.size(); i++) {
      ((NodePort) ports.get(i)).calcUnionRect(r);
    }
  }

  /**
   * Like calcUnionRect(r), but only if this node is in the given layer.
   */
  public void calcUnionRect(Rectangle2D r, byte layer) {
    if (this.layer == layer) {
      calcUnionRect(r);
    }
  }

  public byte getLayer() {
    return layer;
  }

  public void setLayer(byte layer) {
    this.layer = layer;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * On a change, fires a selection event for the node with its graph.
   */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      Graph2D g = getGraph2D();
      if (g != null) {
        g.fireGraph2DSelectionEvent(node);
      }
    }
  }

  public int labelCount() {
    return labels.size();
  }

  public NodeLabel getLabel(int i) {
    return (NodeLabel) labels.get(i);
  }

  /**
   * The first label; one is created if there is none.
   */
  public NodeLabel getLabel() {
    if (labels.isEmpty()) {
      addLabel(createNodeLabel());
    }
    return getLabel(0);
  }

  public void addLabel(NodeLabel label) {
    label.realizer = this;
    label.setOffsetDirty();
    labels.add(label);
  }

  public void removeLabel(NodeLabel label) {
    labels.remove(label);
  }

  public void removeLabel(int i) {
    labels.remove(i);
  }

  /**
   * A new label that knows this realizer but is not added yet.
   */
  public NodeLabel createNodeLabel() {
    NodeLabel l = new NodeLabel();
    l.realizer = this;
    return l;
  }

  public void setLabelText(String text) {
    getLabel().setText(text);
  }

  public String getLabelText() {
    return labels.isEmpty() ? "" : getLabel(0).getText();
  }

  /**
   * The auto-bounds feature of this realizer; plain nodes have none.
   */
  public y.view.hierarchy.AutoBoundsFeature getAutoBoundsFeature() {
    return null;
  }

  public int portCount() {
    return ports.size();
  }

  public Iterator ports() {
    return ports.iterator();
  }

  public NodePort getPort(int i) {
    return (NodePort) ports.get(i);
  }

  /**
   * Adds a port and binds it to this realizer under a new key.
   */
  public void addPort(NodePort port) {
    ports.add(port);
    portKeys.add(new Object());
    port.bindRealizer(this);
  }

  public void removePort(int i) {
    NodePort p = (NodePort) ports.remove(i);
    portKeys.remove(i);
    p.bindRealizer(null);
  }

  public void removePort(NodePort port) {
    int i = indexOf(ports, port);
    if (i >= 0) {
      removePort(i);
    }
  }

  /**
   * The key under which edges refer to the given port, or null if it is not a port of this realizer.
   */
  public Object keyOf(NodePort port) {
    int i = indexOf(ports, port);
    return i < 0 ? null : portKeys.get(i);
  }

  public NodePort portForKey(Object key) {
    int i = indexOf(portKeys, key);
    return i < 0 ? null : (NodePort) ports.get(i);
  }

  static int indexOf(ArrayList list, Object o) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) == o) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Paints body, ports and labels.
   */
  public void paint(Graphics2D g) {
    paintNode(g);
    for (int i = 0; i < ports.size(); i++) {
      ((NodePort) ports.get(i)).paint(g);
    }
    for (int i = 0; i < labels.size(); i++) {
      ((NodeLabel) labels.get(i)).paint(g);
    }
  }
}

package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import y.geom.YPoint;
import y.geom.YRectangle;

/**
 * The default behaviour of node ports: a 6 x 6 square around the port location; hit test,
 * intersection, painting and union use the port's (possibly configured) bounds.
 */
public class ShapePortConfiguration {
  static final double SIZE = 6;

  public ShapePortConfiguration() {
  }

  public boolean contains(NodePort port, double x, double y) {
    YRectangle r = port.getBounds();
    return x >= r.getX() && y >= r.getY() && x <= r.getX() + r.getWidth() && y <= r.getY() + r.getHeight();
  }

  /**
   * Where the segment from (sx,sy) inside the bounds to (tx,ty) outside leaves them.
   */
  public boolean findIntersection(NodePort port, double sx, double sy, double tx, double ty, Point2D result) {
    YRectangle r = port.getBounds();
    return NodeRealizer.clip(r.getX(), r.getY(), r.getWidth(), r.getHeight(), sx, sy, tx, ty, result);
  }

  public void paint(NodePort port, Graphics2D g) {
    YRectangle r = port.getBounds();
    Rectangle2D s = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    g.setColor(Color.gray);
    g.fill(s);
    if (NodePort.isSelectionPaintable(port, g)) {
      g.setColor(Color.blue);
      g.draw(s);
    }
  }

  public YRectangle getBounds(NodePort port) {
    YPoint p = port.getLocation();
    return new YRectangle(p.x - SIZE / 2, p.y - SIZE / 2, SIZE, SIZE);
  }

  public void calcUnionRect(NodePort port, Rectangle2D r) {
    YRectangle b = port.getBounds();
    NodeRealizer.union(r, b.getX(), b.getY(), b.getWidth(), b.getHeight());
  }
}

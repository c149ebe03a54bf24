package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import y.base.Edge;
import y.base.Node;
import y.geom.YPoint;

/**
 * Splits an edge by a node: the edge at a point (not covered by a node) is replaced by an edge
 * from its source to the node and one from the node to its target; the bends before the segment
 * nearest to the point stay with the first, the others go to the second. The indicator highlights
 * the edge that a drop would split.
 */
public class EdgeSplitSupportBase {
  public EdgeSplitSupportBase() {
  }

  public boolean isIndicatingSplitEdge() {
    return true;
  }

  public Drawable createSplitIndicator() {
    return new Indicator();
  }

  /**
   * Lets the indicator show the edge that a drop at (x,y) would split.
   */
  public void updateSplitIndicator(Graph2DView view, double x, double y, Drawable indicator) {
    Edge e = getSplitEdge(view, new YPoint(x, y));
    ((Indicator) indicator).realizer = e == null ? null : view.getGraph2D().getRealizer(e);
  }

  /**
   * The edge at the point, or null if there is none or a node covers the point.
   */
  public Edge getSplitEdge(Graph2DView view, YPoint p) {
    return view.hitTest(p.x, p.y, 1, false).getHitEdge();
  }

  public void splitEdge(Graph2D graph, Edge edge, YPoint p, Node node) {
    EdgeRealizer er = graph.getRealizer(edge);
    YPoint[] pts = er.calcPoints();
    int seg = 0;
    for (int i = 1; i + 1 < pts.length; i++) {
      if (Line2D.ptSegDistSq(pts[i].x, pts[i].y, pts[i + 1].x, pts[i + 1].y, p.x, p.y)
          < Line2D.ptSegDistSq(pts[seg].x, pts[seg].y, pts[seg + 1].x, pts[seg + 1].y, p.x, p.y)) {
        seg = i;
      }
    }
    EdgeRealizer r1 = er.createCopy(), r2 = er.createCopy();
    for (int i = er.bendCount() - 1; i >= 0; i--) {
      (i < seg ? r2 : r1).removeBend((i < seg ? r2 : r1).getBend(i));
    }
    while (r2.labelCount() > 0) {
      r2.removeLabel(0);
    }
    r1.setTargetPoint(new YPoint(0, 0));
    r1.setTargetArrow(Arrow.NONE);
    r2.setSourcePoint(new YPoint(0, 0));
    r2.setSourceArrow(Arrow.NONE);
    graph.createEdge(edge.source(), node, r1);
    graph.createEdge(node, edge.target(), r2);
    graph.removeEdge(edge);
  }

  static final class Indicator implements Drawable {
    EdgeRealizer realizer;

    public void paint(Graphics2D g) {
      if (realizer != null) {
        Stroke s = g.getStroke();
        g.setStroke(new BasicStroke(5));
        g.setColor(new Color(255, 120, 0, 128));
        g.draw(realizer.calcPath(realizer.calcPoints()));
        g.setStroke(s);
      }
    }

    public Rectangle getBounds() {
      if (realizer == null) {
        return new Rectangle(0, 0, -1, -1);
      }
      Rectangle2D r = new Rectangle2D.Double(0, 0, -1, -1);
      realizer.calcUnionRect(r);
      Rectangle b = r.getBounds();
      b.grow(3, 3);
      return b;
    }
  }
}

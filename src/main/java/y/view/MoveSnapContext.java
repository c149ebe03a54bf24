package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import y.base.DataProvider;
import y.base.Node;
import y.base.NodeCursor;
import y.geom.YPoint;

/*
 * Plain stand-in for a full snapping engine: node centre lines only (no grid, edge or port snapping).
 */

/**
 * Snapping while nodes move: the centre of the moved nodes' bounds snaps to the centre lines of the
 * other nodes of the view's graph that lie within 10 view pixels; the drawable shows the lines
 * snapped to. With orthogonal movement constraints the move is kept to its longer axis.
 */
public class MoveSnapContext {
  static final double SNAP_DISTANCE = 10;

  Graph2DView view;
  boolean orthogonal = true;
  YPoint start;
  double cx, cy;
  final ArrayList others = new ArrayList();
  final ArrayList active = new ArrayList();
  final Drawable drawable = new Drawable() {
    public void paint(Graphics2D g) {
      g.setColor(Color.red);
      for (int i = 0; i < active.size(); i++) {
        g.draw((Line2D) active.get(i));
      }
    }

    public Rectangle getBounds() {
      Rectangle r = new Rectangle(0, 0, -1, -1);
      for (int i = 0; i < active.size(); i++) {
        Rectangle b = ((Line2D) active.get(i)).getBounds();
        b.grow(1, 1);
        if (r.width < 0) {
          r = b;
        } else {
          r.add(b);
        }
      }
      return r;
    }
  };

  public MoveSnapContext(Graph2DView view) {
    this.view = view;
  }

  public void setView(Graph2DView view) {
    this.view = view;
  }

  public void setUsingOrthogonalMovementConstraints(boolean orthogonal) {
    this.orthogonal = orthogonal;
  }

  public Drawable getDrawable() {
    return drawable;
  }

  /**
   * Starts a move of the given nodes (bounds from the provider) with the mouse at the given point.
   * Only nodes are snapped; bends and ports are not. The drawable is in the view until cleanUp.
   */
  public void initializeMove(YPoint mouse, List nodes, List bends, Set ports, DataProvider boundsProvider) {
    start = mouse;
    view.addDrawable(drawable);
    Rectangle2D r = null;
    for (int i = 0; i < nodes.size(); i++) {
      Rectangle2D b = (Rectangle2D) boundsProvider.get(nodes.get(i));
      if (r == null) {
        r = (Rectangle2D) b.clone();
      } else {
        r.add(b);
      }
    }
    cx = r.getCenterX();
    cy = r.getCenterY();
    others.clear();
    Graph2D graph = view.getGraph2D();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!((Collection) nodes).contains(nc.node())) {
        others.add(nc.node());
      }
    }
  }

  /**
   * The mouse point that puts the moved centre onto the nearest centre lines in reach.
   */
  public YPoint adjustMouseCoordinates(YPoint mouse) {
    double dx = mouse.x - start.x, dy = mouse.y - start.y;
    if (orthogonal) {
      if (Math.abs(dx) > Math.abs(dy)) {
        dy = 0;
      } else {
        dx = 0;
      }
    }
    active.clear();
    Graph2D graph = view.getGraph2D();
    double reach = SNAP_DISTANCE / view.getZoom(), nx = cx + dx, ny = cy + dy;
    Node bx = null, by = null;
    for (int i = 0; i < others.size(); i++) {
      NodeRealizer nr = graph.getRealizer((Node) others.get(i));
      if (Math.abs(nr.getCenterX() - nx) <= reach
          && (bx == null || Math.abs(nr.getCenterX() - nx) < Math.abs(graph.getCenterX(bx) - nx))) {
        bx = (Node) others.get(i);
      }
      if (Math.abs(nr.getCenterY() - ny) <= reach
          && (by == null || Math.abs(nr.getCenterY() - ny) < Math.abs(graph.getCenterY(by) - ny))) {
        by = (Node) others.get(i);
      }
    }
    if (bx != null) {
      nx = graph.getCenterX(bx);
    }
    if (by != null) {
      ny = graph.getCenterY(by);
    }
    if (bx != null) {
      active.add(new Line2D.Double(nx, graph.getCenterY(bx), nx, ny));
    }
    if (by != null) {
      active.add(new Line2D.Double(graph.getCenterX(by), ny, nx, ny));
    }
    return new YPoint(start.x + nx - cx, start.y + ny - cy);
  }

  public void cleanUp() {
    active.clear();
    if (view != null) {
      view.removeDrawable(drawable);
    }
  }
}

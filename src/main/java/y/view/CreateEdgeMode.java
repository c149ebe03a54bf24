package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import y.base.Node;

/**
 * Creates an edge: a press on a node and a drag start it with a copy of the graph's default edge
 * realizer, a line follows the mouse, and a release on another node creates the edge. A release on
 * the source node during the drag keeps the creation going without the button (as does
 * setCreationState(false)); a later click on a node then finishes it. A release elsewhere cancels.
 */
public class CreateEdgeMode extends ViewMode {
  Node source;
  EdgeRealizer realizer;
  double tx, ty;
  boolean dragging;
  final Drawable line = new Drawable() {
    public void paint(Graphics2D g) {
      NodeRealizer nr = view.getGraph2D().getRealizer(source);
      g.setColor(Color.gray);
      g.draw(new Line2D.Double(nr.getCenterX(), nr.getCenterY(), tx, ty));
    }

    public Rectangle getBounds() {
      NodeRealizer nr = view.getGraph2D().getRealizer(source);
      Rectangle r = new Rectangle((int) Math.floor(nr.getCenterX()), (int) Math.floor(nr.getCenterY()), 1, 1);
      r.add(new Rectangle((int) Math.floor(tx), (int) Math.floor(ty), 1, 1));
      r.grow(2, 2);
      return r;
    }
  };

  public boolean acceptSourceNode(Node n, double x, double y) {
    return true;
  }

  /**
   * Whether the mouse button is held for the edge being created.
   */
  public void setCreationState(boolean dragging) {
    this.dragging = dragging;
  }

  public void mousePressed(double x, double y) {
    if (source == null) {
      Node n = getHitInfo(x, y).getHitNode();
      if (n != null && acceptSourceNode(n, x, y)) {
        source = n;
      } else {
        reactivateParent();
      }
    }
  }

  public void mouseDragged(double x, double y) {
    if (source != null && realizer == null) {
      realizer = view.getGraph2D().getDefaultEdgeRealizer().createCopy();
      dragging = true;
      view.addDrawable(line);
    }
    mouseMoved(x, y);
  }

  public void mouseMoved(double x, double y) {
    if (realizer != null) {
      tx = x;
      ty = y;
      view.updateView();
    }
  }

  public void mouseReleased(double x, double y) {
    Node t = realizer == null ? null : getHitInfo(x, y).getHitNode();
    if (t != null && t == source && dragging) {
      dragging = false;
      return;
    }
    if (t != null) {
      view.getGraph2D().createEdge(source, t, realizer);
    }
    view.removeDrawable(line);
    view.getGraph2D().updateViews();
    source = null;
    realizer = null;
    reactivateParent();
  }
}

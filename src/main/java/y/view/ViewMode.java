package y.view;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A mode of interaction with a Graph2DView. The view feeds it the mouse events of its canvas; the
 * mode turns them into world coordinates, or hands them on to its active child mode.
 */
public class ViewMode implements MouseListener, MouseMotionListener {
  /** The view this mode is bound to, or null. */
  Graph2DView view;
  ViewMode child, parent;
  MouseEvent lastPressEvent, lastDragEvent;

  public ViewMode getChild() {
    return child;
  }

  /**
   * Makes c the active child: it gets this mode's view, then the given press and drag events.
   */
  public void setChild(ViewMode c, MouseEvent press, MouseEvent drag) {
    child = c;
    c.parent = this;
    c.view = view;
    if (press != null) {
      c.mousePressed(press);
    }
    if (drag != null) {
      c.mouseDragged(drag);
    }
  }

  /**
   * Ends this child mode; its parent gets the events again.
   */
  protected void reactivateParent() {
    if (parent != null) {
      parent.child = null;
      parent = null;
    }
  }

  /**
   * The element at the world point; nodes are tested first.
   */
  public HitInfo getHitInfo(double x, double y) {
    return view.hitTest(x, y, 1, true);
  }

  public void mousePressed(MouseEvent e) {
    if (child != null) {
      child.mousePressed(e);
    } else {
      lastPressEvent = e;
      mousePressed(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }
  }

  public void mouseDragged(MouseEvent e) {
    if (child != null) {
      child.mouseDragged(e);
    } else {
      lastDragEvent = e;
      mouseDragged(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }
  }

  public void mouseReleased(MouseEvent e) {
    if (child != null) {
      child.mouseReleased(e);
    } else {
      mouseReleased(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }
  }

  public void mouseMoved(MouseEvent e) {
    if (child != null) {
      child.mouseMoved(e);
    } else {
      mouseMoved(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mousePressed(double x, double y) {
  }

  public void mouseDragged(double x, double y) {
  }

  public void mouseReleased(double x, double y) {
  }

  public void mouseMoved(double x, double y) {
  }
}

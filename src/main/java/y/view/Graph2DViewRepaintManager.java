package y.view;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Repaints only what changed: on update, the union of each registered drawable's old and new
 * bounds (negative sizes count as empty).
 */
public class Graph2DViewRepaintManager {
  final Graph2DView view;
  final ArrayList drawables = new ArrayList();
  final ArrayList bounds = new ArrayList();

  public Graph2DViewRepaintManager(Graph2DView view) {
    this.view = view;
  }

  public void add(Drawable d) {
    drawables.add(d);
    bounds.add(d.getBounds());
  }

  public void update() {
    Rectangle dirty = null;
    for (int i = 0; i < drawables.size(); i++) {
      Rectangle now = ((Drawable) drawables.get(i)).getBounds();
      dirty = union(union(dirty, (Rectangle) bounds.get(i)), now);
      bounds.set(i, now);
    }
    if (dirty != null) {
      view.updateView(dirty.x, dirty.y, dirty.width, dirty.height);
    }
  }

  private static Rectangle union(Rectangle a, Rectangle b) {
    if (b == null || b.width < 0 || b.height < 0) {
      return a;
    }
    return a == null ? new Rectangle(b) : a.union(b);
  }
}

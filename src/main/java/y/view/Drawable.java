package y.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something a view paints on top of the graph.
 */
public interface Drawable {
  void paint(Graphics2D g);

  /**
   * The painted area; a negative width or height means empty.
   */
  Rectangle getBounds();
}

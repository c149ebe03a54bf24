package y.view;

import java.awt.Graphics2D;

/**
 * Paints the elements of a Graph2D.
 */
public interface Graph2DRenderer {
  void paint(Graphics2D g, Graph2D graph);
}

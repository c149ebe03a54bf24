package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * The mode that moves edge ends between ports; only its highlight is used here.
 */
public class MovePortMode extends ViewMode {
  /**
   * Paints a thick frame 5 units outside the node box.
   */
  public static void paintHighlight(Graphics2D g, NodeRealizer nr) {
    Color c = g.getColor();
    Stroke s = g.getStroke();
    g.setColor(new Color(255, 120, 0));
    g.setStroke(new BasicStroke(3));
    g.draw(new Rectangle2D.Double(nr.getX() - 5, nr.getY() - 5, nr.getWidth() + 10, nr.getHeight() + 10));
    g.setStroke(s);
    g.setColor(c);
  }
}

package y.view;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * An arrow head at an edge end.
 */
public class Arrow {
  public static final Arrow NONE = new Arrow(0);
  public static final Arrow STANDARD = new Arrow(10);

  final double length;

  Arrow(double length) {
    this.length = length;
  }

  /**
   * Paints the arrow with its tip at (x,y), pointing in direction (dx,dy).
   */
  public void paint(Graphics2D g, double x, double y, double dx, double dy) {
    double len = Math.sqrt(dx * dx + dy * dy);
    if (length == 0 || len == 0) {
      return;
    }
    dx = dx / len * length;
    dy = dy / len * length;
    GeneralPath p = new GeneralPath();
    p.moveTo((float) x, (float) y);
    p.lineTo((float) (x - dx - dy / 3), (float) (y - dy + dx / 3));
    p.lineTo((float) (x - dx + dy / 3), (float) (y - dy - dx / 3));
    p.closePath();
    g.fill(p);
  }
}

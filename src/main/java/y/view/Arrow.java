package y.view;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * An arrow head at an edge end.
 */
public class Arrow {
  public static final Arrow NONE = new Arrow("none", 0);
  public static final Arrow STANDARD = new Arrow("standard", 10);

  final String name;
  final double length;

  Arrow(String name, double length) {
    this.name = name;
    this.length = length;
  }

  public String toString() {
    return name;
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

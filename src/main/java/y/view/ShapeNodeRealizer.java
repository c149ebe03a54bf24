package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A node realizer that paints its box as a filled rectangle.
 */
public class ShapeNodeRealizer extends NodeRealizer {
  static final Color FILL = new Color(255, 204, 0);

  public ShapeNodeRealizer() {
  }

  public ShapeNodeRealizer(NodeRealizer r) {
    super(r);
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new ShapeNodeRealizer(r);
  }

  protected void paintNode(Graphics2D g) {
    Rectangle2D r = new Rectangle2D.Double(x, y, width, height);
    g.setColor(FILL);
    g.fill(r);
    g.setColor(Color.black);
    g.draw(r);
    if (selected && YRenderingHints.isSelectionPaintingEnabled(g)) {
      g.setColor(Color.blue);
      g.draw(new Rectangle2D.Double(x - 2, y - 2, width + 4, height + 4));
    }
  }
}

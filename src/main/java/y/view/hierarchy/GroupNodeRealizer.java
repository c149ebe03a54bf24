/*
 * Paints group and folder nodes as a filled box with a header band up to 16 units high and a minus
 * mark, adding a vertical stroke that makes it a plus when the group is closed. It also holds the
 * closed flag, an auto-bounds flag that starts true and a label-size flag, and it serves as its
 * own AutoBoundsFeature.
 */
package y.view.hierarchy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import y.view.NodeRealizer;
import y.view.ShapeNodeRealizer;
import y.view.YRenderingHints;

/**
 * The look of group and folder nodes: a box with a header band that shows an open (-) or closed (+) mark.
 */
public class GroupNodeRealizer extends ShapeNodeRealizer implements GroupFeature, AutoBoundsFeature {
  static final Color FILL = new Color(240, 240, 250);
  static final Color HEADER = new Color(153, 204, 255);

  boolean groupClosed;
  boolean autoBounds = true, considerNodeLabelSize;

  public GroupNodeRealizer() {
  }

  public GroupNodeRealizer(NodeRealizer r) {
    super(r);
    // Only the closed flag comes from another GroupNodeRealizer; a copy's auto-bounds and
    // label-size flags keep their field defaults, true and false.
    if (r instanceof GroupNodeRealizer) {
      groupClosed = ((GroupNodeRealizer) r).groupClosed;
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new GroupNodeRealizer(r);
  }

  public boolean isGroupClosed() {
    return groupClosed;
  }

  public void setGroupClosed(boolean closed) {
    groupClosed = closed;
  }

  public AutoBoundsFeature getAutoBoundsFeature() {
    return this;
  }

  public boolean isAutoBoundsEnabled() {
    return autoBounds;
  }

  public void setAutoBoundsEnabled(boolean enabled) {
    autoBounds = enabled;
  }

  public void setConsiderNodeLabelSize(boolean consider) {
    considerNodeLabelSize = consider;
  }

  protected void paintNode(Graphics2D g) {
    double x = getX(), y = getY(), w = getWidth(), h = getHeight();
    g.setColor(FILL);
    g.fill(new Rectangle2D.Double(x, y, w, h));
    g.setColor(HEADER);
    // The band is capped at the node height, so with h = 10 it is 10 high and never reaches below
    // the bottom edge.
    g.fill(new Rectangle2D.Double(x, y, w, Math.min(h, 16)));
    g.setColor(Color.black);
    g.draw(new Rectangle2D.Double(x, y, w, h));
    g.draw(new Line2D.Double(x + 4, y + 8, x + 12, y + 8));
    if (groupClosed) {
      g.draw(new Line2D.Double(x + 8, y + 4, x + 8, y + 12));
    }
    if (isSelected() && YRenderingHints.isSelectionPaintingEnabled(g)) {
      g.setColor(Color.blue);
      g.draw(new Rectangle2D.Double(x - 2, y - 2, w + 4, h + 4));
    }
  }
}

/*
 * A group realizer that paints its bounds as a light grey box with a dark grey outline and keeps
 * an open or closed flag through GroupFeature; createCopy carries that flag over from any source
 * that implements GroupFeature.
 */
package y.view.hierarchy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import y.view.NodeRealizer;

/**
 * A plain group realizer: a grey box, open or closed.
 */
public class GenericGroupNodeRealizer extends NodeRealizer implements GroupFeature {
  boolean closed;

  public GenericGroupNodeRealizer() {
  }

  public GenericGroupNodeRealizer(NodeRealizer r) {
    super(r);
    // Sources that are not a GroupFeature leave the copy open.
    if (r instanceof GroupFeature) {
      closed = ((GroupFeature) r).isGroupClosed();
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new GenericGroupNodeRealizer(r);
  }

  public boolean isGroupClosed() {
    return closed;
  }

  public void setGroupClosed(boolean closed) {
    this.closed = closed;
  }

  protected void paintNode(Graphics2D g) {
    Rectangle2D r = new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight());
    g.setColor(Color.lightGray);
    g.fill(r);
    g.setColor(Color.darkGray);
    g.draw(r);
  }
}

package y.view;

import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * A node realizer that holds several realizers and paints through the active one (its delegate).
 * Labels and ports belong to the proxy; the delegate follows the proxy's box and selection state.
 */
public class ProxyShapeNodeRealizer extends ShapeNodeRealizer {
  final ArrayList realizers = new ArrayList();
  NodeRealizer delegate;

  public ProxyShapeNodeRealizer() {
  }

  /**
   * Copies the proxy with copies of all its realizers; the copy of the delegate is the new delegate.
   */
  public ProxyShapeNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof ProxyShapeNodeRealizer) {
      ProxyShapeNodeRealizer p = (ProxyShapeNodeRealizer) r;
      for (int i = 0; i < p.realizers.size(); i++) {
        NodeRealizer c = ((NodeRealizer) p.realizers.get(i)).createCopy();
        realizers.add(c);
        if (p.realizers.get(i) == p.delegate) {
          delegate = c;
        }
      }
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new ProxyShapeNodeRealizer(r);
  }

  public void addRealizer(NodeRealizer r) {
    realizers.add(r);
  }

  public int realizerCount() {
    return realizers.size();
  }

  public NodeRealizer getRealizer(int i) {
    return (NodeRealizer) realizers.get(i);
  }

  public NodeRealizer getRealizerDelegate() {
    return delegate;
  }

  /**
   * Makes the given realizer (added first if new) the active one.
   */
  public void setRealizerDelegate(NodeRealizer r) {
    if (r != null && NodeRealizer.indexOf(realizers, r) < 0) {
      realizers.add(r);
    }
    delegate = r;
    boundsChanged();
  }

  void boundsChanged() {
    super.boundsChanged();
    if (delegate != null) {
      delegate.x = x;
      delegate.y = y;
      delegate.width = width;
      delegate.height = height;
    }
  }

  public y.view.hierarchy.AutoBoundsFeature getAutoBoundsFeature() {
    return delegate == null ? null : delegate.getAutoBoundsFeature();
  }

  protected void paintNode(Graphics2D g) {
    if (delegate == null) {
      super.paintNode(g);
    } else {
      delegate.selected = selected;
      delegate.paintNode(g);
    }
  }
}

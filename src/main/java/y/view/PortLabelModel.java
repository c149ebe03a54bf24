package y.view;

import java.util.ArrayList;
import java.util.Collection;

import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

/**
 * Places the centre of a node label at an offset from a port of the node, or from the node centre
 * when the parameter names no port. Parameters refer to ports by their key, so they stay valid in
 * realizer copies.
 */
public class PortLabelModel implements NodeLabelModel {
  public PortLabelModel() {
  }

  /**
   * A parameter that centres the label on the given port.
   */
  public static Object createParameter(NodePort port) {
    return new ModelParameter(NodePort.getPortKey(port), 0, 0);
  }

  /**
   * The labels of the port's realizer whose parameter refers to the port.
   */
  public static Collection findLabels(NodePort port) {
    ArrayList result = new ArrayList();
    NodeRealizer nr = port.getRealizer();
    Object key = NodePort.getPortKey(port);
    if (key != null) {
      for (int i = 0; i < nr.labelCount(); i++) {
        Object p = nr.getLabel(i).getModelParameter();
        if (p instanceof ModelParameter && ((ModelParameter) p).key == key) {
          result.add(nr.getLabel(i));
        }
      }
    }
    return result;
  }

  public Object getDefaultParameter() {
    return new ModelParameter(null, 0, 0);
  }

  public OrientedRectangle getLabelPlacement(YDimension size, NodeLayout nl, Object param) {
    ModelParameter p = (ModelParameter) param;
    YPoint base = base(nl, p.key);
    OrientedRectangle r = new OrientedRectangle(new YPoint(0, 0), size);
    r.setCenter(base.x + p.dx, base.y + p.dy);
    return r;
  }

  /**
   * The parameter for the port closest to the box centre (the node centre if the node has no port).
   */
  public Object createModelParameter(OrientedRectangle box, NodeLayout nl) {
    YPoint c = box.getCenter();
    NodePort port = nl instanceof NodeRealizer ? NodePort.findClosestPort((NodeRealizer) nl, c.x, c.y) : null;
    Object key = port == null ? null : NodePort.getPortKey(port);
    YPoint base = base(nl, key);
    return new ModelParameter(key, c.x - base.x, c.y - base.y);
  }

  private static YPoint base(NodeLayout nl, Object key) {
    NodePort port = key != null && nl instanceof NodeRealizer ? ((NodeRealizer) nl).portForKey(key) : null;
    if (port != null) {
      return port.getLocation();
    }
    return new YPoint(nl.getX() + nl.getWidth() / 2, nl.getY() + nl.getHeight() / 2);
  }

  /**
   * Port key (null for the node centre) and offset of the label centre.
   */
  static final class ModelParameter {
    final Object key;
    final double dx, dy;

    ModelParameter(Object key, double dx, double dy) {
      this.key = key;
      this.dx = dx;
      this.dy = dy;
    }
  }
}

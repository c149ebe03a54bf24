package y.view;

import y.geom.YPoint;

/**
 * Places a port at the node centre plus offsets given as fractions of the node width and height,
 * so the port keeps its relative place when the node is resized.
 */
public class NodeScaledPortLocationModel implements PortLocationModel {
  static final NodeScaledPortLocationModel INSTANCE = new NodeScaledPortLocationModel();

  /** The node centre. */
  public static final PortLocationModelParameter NODE_CENTER_ANCHORED = new ModelParameter(INSTANCE, 0, 0);

  public NodeScaledPortLocationModel() {
  }

  public YPoint getLocation(NodePort port, PortLocationModelParameter parameter) {
    ModelParameter p = (ModelParameter) parameter;
    NodeRealizer r = port.getRealizer();
    return new YPoint(r.getCenterX() + p.rx * r.getWidth(), r.getCenterY() + p.ry * r.getHeight());
  }

  public PortLocationModelParameter createParameter(NodeRealizer owner, YPoint location) {
    double w = owner.getWidth(), h = owner.getHeight();
    return new ModelParameter(this, w > 0 ? (location.x - owner.getCenterX()) / w : 0,
        h > 0 ? (location.y - owner.getCenterY()) / h : 0);
  }

  static final class ModelParameter implements PortLocationModelParameter {
    final PortLocationModel model;
    final double rx, ry;

    ModelParameter(PortLocationModel model, double rx, double ry) {
      this.model = model;
      this.rx = rx;
      this.ry = ry;
    }

    public PortLocationModel getModel() {
      return model;
    }
  }
}

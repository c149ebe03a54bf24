package y.view;

import y.base.Node;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;

/**
 * A label of a node. By default it is centred on the node (a PortLabelModel parameter without port).
 */
public class NodeLabel extends YLabel implements NodeLabelLayout {
  NodeRealizer realizer;
  NodeLabelModel model = new PortLabelModel();
  Object param = model.getDefaultParameter();

  public NodeLabel() {
  }

  /**
   * A copy with the same text, size settings, model and parameter, bound to no realizer.
   */
  public NodeLabel createCopy() {
    NodeLabel l = new NodeLabel();
    l.copyFrom(this);
    l.model = model;
    l.param = param;
    return l;
  }

  public Node getNode() {
    return realizer == null ? null : realizer.getNode();
  }

  public NodeRealizer getRealizer() {
    return realizer;
  }

  Graph2D getGraph2D() {
    return realizer == null ? null : realizer.getGraph2D();
  }

  /**
   * Sets model and parameter; a null parameter means the model's default.
   */
  public void setLabelModel(NodeLabelModel model, Object param) {
    this.model = model;
    this.param = param == null ? model.getDefaultParameter() : param;
    setOffsetDirty();
  }

  public NodeLabelModel getLabelModel() {
    return model;
  }

  public Object getModelParameter() {
    return param;
  }

  public void setModelParameter(Object param) {
    this.param = param;
    setOffsetDirty();
  }

  OrientedRectangle calcBox(YDimension size) {
    if (realizer == null) {
      return new OrientedRectangle(new YPoint(0, size.getHeight()), size);
    }
    return model.getLabelPlacement(size, realizer, param);
  }
}

/*
 * Holds a node label's oriented box, model and model parameter in plain fields. The model starts
 * as a free node label model and the parameter as null, and the setters replace them without
 * checks.
 */
package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * A plain node label layout.
 */
public class NodeLabelLayoutImpl implements NodeLabelLayout {
  private OrientedRectangle box = new OrientedRectangle();
  private NodeLabelModel model = new FreeNodeLabelModel();
  private Object parameter;

  public OrientedRectangle getOrientedBox() {
    return box;
  }

  public void setOrientedBox(OrientedRectangle box) {
    this.box = box;
  }

  public YRectangle getBox() {
    // Derived from the current oriented box on each call.
    return box.getBoundingBox();
  }

  public NodeLabelModel getLabelModel() {
    return model;
  }

  public void setLabelModel(NodeLabelModel model) {
    this.model = model;
  }

  public Object getModelParameter() {
    return parameter;
  }

  public void setModelParameter(Object parameter) {
    this.parameter = parameter;
  }
}

/*
 * Holds an edge label's box, model, model parameter and placement descriptor in fields, each with
 * a setter.
 */
package y.layout;

import y.geom.OrientedRectangle;

/**
 * A plain edge label layout.
 */
public class EdgeLabelLayoutImpl implements EdgeLabelLayout {
  private OrientedRectangle box = new OrientedRectangle();
  private EdgeLabelModel model = new FreeEdgeLabelModel();
  /**
   * Starts as null, which FreeEdgeLabelModel reads as its default parameter.
   */
  private Object parameter;
  private PreferredPlacementDescriptor descriptor = PreferredPlacementDescriptor.newSharedInstance(
      (byte) (PreferredPlacementDescriptor.PLACE_AT_CENTER | PreferredPlacementDescriptor.PLACE_ON_EDGE));

  public OrientedRectangle getOrientedBox() {
    return box;
  }

  public void setOrientedBox(OrientedRectangle box) {
    this.box = box;
  }

  public EdgeLabelModel getLabelModel() {
    return model;
  }

  /**
   * The parameter is left unchanged. It must suit the new model, since FreeEdgeLabelModel casts it
   * to its own parameter type.
   */
  public void setEdgeLabelModel(EdgeLabelModel model) {
    this.model = model;
  }

  public Object getModelParameter() {
    return parameter;
  }

  public void setModelParameter(Object parameter) {
    this.parameter = parameter;
  }

  public PreferredPlacementDescriptor getPreferredPlacementDescriptor() {
    return descriptor;
  }

  public void setPreferredPlacementDescriptor(PreferredPlacementDescriptor descriptor) {
    this.descriptor = descriptor;
  }
}

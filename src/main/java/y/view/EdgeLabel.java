package y.view;

import y.base.Edge;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.PreferredPlacementDescriptor;

/**
 * A label of an edge. By default it is placed by a SmartEdgeLabelModel.
 */
public class EdgeLabel extends YLabel implements EdgeLabelLayout {
  static final PreferredPlacementDescriptor DEFAULT_PPD = new PreferredPlacementDescriptor();

  static {
    DEFAULT_PPD.freeze();
  }

  EdgeRealizer realizer;
  EdgeLabelModel model = new SmartEdgeLabelModel();
  Object param = model.getDefaultParameter();
  PreferredPlacementDescriptor ppd = DEFAULT_PPD;

  public EdgeLabel() {
  }

  /**
   * A copy with the same text, size settings, model, parameter and placement descriptor, bound to no realizer.
   */
  public EdgeLabel createCopy() {
    EdgeLabel l = new EdgeLabel();
    l.copyFrom(this);
    l.model = model;
    l.param = param;
    l.ppd = ppd;
    return l;
  }

  public Edge getEdge() {
    return realizer == null ? null : realizer.getEdge();
  }

  public EdgeRealizer getRealizer() {
    return realizer;
  }

  /**
   * Same as getRealizer().
   */
  public EdgeRealizer getOwner() {
    return realizer;
  }

  Graph2D getGraph2D() {
    return realizer == null ? null : realizer.getOwner();
  }

  /**
   * Sets model and parameter; a null parameter means the model's default.
   */
  public void setLabelModel(EdgeLabelModel model, Object param) {
    this.model = model;
    this.param = param == null ? model.getDefaultParameter() : param;
    setOffsetDirty();
  }

  public EdgeLabelModel getLabelModel() {
    return model;
  }

  public Object getModelParameter() {
    return param;
  }

  public void setModelParameter(Object param) {
    this.param = param;
    setOffsetDirty();
  }

  /**
   * The parameter of the current model that places this label closest to the given box.
   */
  public Object getBestModelParameterForBounds(OrientedRectangle bounds) {
    return model.createModelParameter(bounds, realizer, realizer.getSourceRealizer(), realizer.getTargetRealizer());
  }

  public PreferredPlacementDescriptor getPreferredPlacementDescriptor() {
    return ppd;
  }

  public void setPreferredPlacementDescriptor(PreferredPlacementDescriptor ppd) {
    this.ppd = ppd;
  }

  OrientedRectangle calcBox(YDimension size) {
    if (realizer == null || realizer.getOwner() == null) {
      return new OrientedRectangle(new YPoint(0, size.getHeight()), size);
    }
    return model.getLabelPlacement(size, realizer, realizer.getSourceRealizer(), realizer.getTargetRealizer(), param);
  }
}

package y.view;

import y.base.Edge;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.FreeEdgeLabelModel;
import y.layout.PreferredPlacementDescriptor;
import y.layout.RotatedDiscreteEdgeLabelModel;
import y.layout.RotatedSliderEdgeLabelModel;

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
    l.builtIn = builtIn;
    l.position = position;
    l.distance = distance;
    l.ratio = ratio;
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
    builtIn = model instanceof FreeEdgeLabelModel ? (byte) 4 : (byte) 127;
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

  /** Candidate masks of the discrete built-in models 0 to 3. */
  static final int[] MASKS = {RotatedDiscreteEdgeLabelModel.CENTER, RotatedDiscreteEdgeLabelModel.HEAD | RotatedDiscreteEdgeLabelModel.TAIL,
      RotatedDiscreteEdgeLabelModel.SCENTER | RotatedDiscreteEdgeLabelModel.CENTER | RotatedDiscreteEdgeLabelModel.TCENTER, 63};

  byte builtIn = 127;
  byte position = 7;
  double distance = 2, ratio = 0.5;

  /**
   * The built-in model: 0 to 3 discrete models with the candidates in MASKS, 4 free, 5 centre
   * slider, 6 side slider; 127 for a model set by setLabelModel.
   */
  public byte getModel() {
    return builtIn;
  }

  /**
   * Installs a built-in model. Discrete models take the current position and distance, sliders the
   * distance and their default parameter; the free model keeps a bound label where it is.
   */
  public void setModel(byte m) {
    Object p;
    if (m == 4) {
      OrientedRectangle box = realizer == null || realizer.getOwner() == null ? null : getOrientedBox();
      model = new FreeEdgeLabelModel();
      p = box == null ? null : getBestModelParameterForBounds(box);
    } else if (m >= 5) {
      RotatedSliderEdgeLabelModel slider = new RotatedSliderEdgeLabelModel(m == 5 ? RotatedSliderEdgeLabelModel.CENTER_SLIDER : RotatedSliderEdgeLabelModel.SIDE_SLIDER);
      slider.setDistance(distance);
      model = slider;
      p = null;
    } else {
      RotatedDiscreteEdgeLabelModel discrete = new RotatedDiscreteEdgeLabelModel(MASKS[m]);
      discrete.setDistance(distance);
      model = discrete;
      p = new RotatedDiscreteEdgeLabelModel.ModelParameter(1 << position);
    }
    builtIn = m;
    param = p == null ? model.getDefaultParameter() : p;
    setOffsetDirty();
  }

  /**
   * Position p of a discrete built-in model stands for its candidate 1 << p (7 = centre).
   */
  public byte getPosition() {
    return position;
  }

  public void setPosition(byte p) {
    position = p;
    if (builtIn < 4) {
      setModelParameter(new RotatedDiscreteEdgeLabelModel.ModelParameter(1 << p));
    }
  }

  /**
   * Distance of a discrete or slider built-in model to the edge.
   */
  public double getDistance() {
    return distance;
  }

  public void setDistance(double d) {
    distance = d;
    if (builtIn < 4) {
      ((RotatedDiscreteEdgeLabelModel) model).setDistance(d);
    } else if (builtIn == 5 || builtIn == 6) {
      ((RotatedSliderEdgeLabelModel) model).setDistance(d);
    }
    setOffsetDirty();
  }

  /**
   * Kept and written with the label; no built-in model reads it.
   */
  public double getRatio() {
    return ratio;
  }

  public void setRatio(double r) {
    ratio = r;
  }

  /**
   * The place-along-edge and side-of-edge bits of the preferred placement descriptor.
   */
  public byte getPreferredPlacement() {
    return (byte) (ppd.getPlaceAlongEdge() | ppd.getSideOfEdge());
  }

  public void setPreferredPlacement(byte placement) {
    ppd = PreferredPlacementDescriptor.newSharedInstance(placement);
  }

  /**
   * The parameter of the current model that places the centre of this label closest to (x, y).
   */
  public Object getBestModelParameterForLocation(double x, double y) {
    OrientedRectangle box = new OrientedRectangle(getOrientedBox());
    box.setCenter(x, y);
    return getBestModelParameterForBounds(box);
  }
}

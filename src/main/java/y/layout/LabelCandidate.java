package y.layout;

import y.geom.OrientedRectangle;

/**
 * A possible box of a label together with the model parameter that yields it.
 */
public class LabelCandidate {
  private final OrientedRectangle box;
  private final Object parameter;

  public LabelCandidate(OrientedRectangle box, Object parameter) {
    this.box = box;
    this.parameter = parameter;
  }

  public OrientedRectangle getBox() {
    return box;
  }

  public Object getModelParameter() {
    return parameter;
  }
}

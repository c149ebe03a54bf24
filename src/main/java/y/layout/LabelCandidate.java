package y.layout;

import y.geom.OrientedRectangle;
import y.geom.YRectangle;

/**
 * A possible box of a label together with the model parameter that yields it.
 */
public class LabelCandidate {
  private final OrientedRectangle box;
  private final Object parameter;
  private final Object owner;
  private final boolean internal;

  public LabelCandidate(OrientedRectangle box, Object parameter, Object owner, boolean internal) {
    this.box = box;
    this.parameter = parameter;
    this.owner = owner;
    this.internal = internal;
  }

  public OrientedRectangle getBox() {
    return box;
  }

  public YRectangle getBoundingBox() {
    return box.getBoundingBox();
  }

  public Object getModelParameter() {
    return parameter;
  }

  public Object getOwner() {
    return owner;
  }

  /**
   * Whether the box lies on (inside) its owner rather than beside it.
   */
  public boolean isInternal() {
    return internal;
  }
}

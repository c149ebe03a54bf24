package y.layout;

import y.geom.OrientedRectangle;

/**
 * A label candidate of an edge label.
 */
public class EdgeLabelCandidate extends LabelCandidate {
  public EdgeLabelCandidate(OrientedRectangle box, Object parameter, EdgeLabelLayout owner, boolean internal) {
    super(box, parameter, owner, internal);
  }

  public EdgeLabelCandidate(OrientedRectangle box, Object parameter, EdgeLabelLayout owner) {
    this(box, parameter, owner, false);
  }
}

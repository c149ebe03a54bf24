package y.layout;

import y.geom.OrientedRectangle;

/**
 * A label candidate of an edge label. The owner and the internal flag are not kept: nothing reads
 * them.
 */
public class EdgeLabelCandidate extends LabelCandidate {
  public EdgeLabelCandidate(OrientedRectangle box, Object parameter, EdgeLabelLayout owner, boolean internal) {
    super(box, parameter);
  }

  public EdgeLabelCandidate(OrientedRectangle box, Object parameter, EdgeLabelLayout owner) {
    super(box, parameter);
  }
}

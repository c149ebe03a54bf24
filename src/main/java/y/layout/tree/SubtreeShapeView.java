package y.layout.tree;

import y.geom.BorderLine;

/**
 * A node placer's view of a {@link GenericTreeLayouter.SubtreeShape}. All changes go straight to
 * the shape, which moves its nodes and edges along. Border lines given to it hold, for a range of
 * x (horizontal lines) or y (vertical lines), the y or x of a border.
 */
class SubtreeShapeView {
  private final GenericTreeLayouter.SubtreeShape shape;

  SubtreeShapeView(GenericTreeLayouter.SubtreeShape shape) {
    this.shape = shape;
  }

  /** The west border. */
  double getMinX() {
    return shape.minX;
  }

  /** The east border. */
  double getMaxX() {
    return shape.maxX;
  }

  /** The north border. */
  double getMinY() {
    return shape.minY;
  }

  /** The south border. */
  double getMaxY() {
    return shape.maxY;
  }

  /** The x of the connector. */
  double getConnectorX() {
    return shape.cx;
  }

  /** The y of the connector. */
  double getConnectorY() {
    return shape.cy;
  }

  /** Moves the connector; its former place becomes a point of the route into the subtree. */
  void moveConnector(double x, double y) {
    shape.moveConnector(x, y);
  }

  GenericTreeLayouter.SubtreeShape getShape() {
    return shape;
  }

  /** Nothing to do: connector and route are kept in the shape itself. */
  void updateConnector() {
  }

  /** Nothing to do: the geometry is kept in the shape itself. */
  void updateGeometry() {
  }

  /** Merges the child's shape into this one. */
  void mergeWith(SubtreeShapeView child) {
    shape.merge(child.shape);
  }

  void move(double dx, double dy) {
    shape.move(dx, dy);
  }

  /** The x of the centre of the subtree's root node. */
  double nodeCenterX() {
    return shape.graph.getCenterX(shape.root);
  }

  /** The top of the root's node shape. */
  double nodeTop() {
    return shape.nodeBox[1];
  }

  /** The height of the root's node shape. */
  double nodeHeight() {
    return shape.nodeBox[3] - shape.nodeBox[1];
  }

  /** Moves vertically so that the south border touches the horizontal line from above. */
  void moveAbove(BorderLine line) {
    move(0, distance(line, 0, 3, true));
  }

  /** Moves vertically so that the north border touches the horizontal line from below. */
  void moveBelow(BorderLine line) {
    move(0, distance(line, 0, 1, false));
  }

  /** Moves horizontally so that the west border lies the given distance east of the vertical line. */
  void moveEastOf(BorderLine line, double distance) {
    move(distance(line, 1, 0, false) + distance, 0);
  }

  /** Moves horizontally so that the east border lies the given distance west of the vertical line. */
  void moveWestOf(BorderLine line, double distance) {
    move(distance(line, 1, 2, true) - distance, 0);
  }

  /** Raises the vertical line to the east border where this lies further east. */
  void addToEastBorder(BorderLine line) {
    for (int i = 0; i < shape.boxes.size(); i++) {
      final double[] b = (double[]) shape.boxes.get(i);
      line.mergeWithMax(new BorderLine(b[1], b[3], b[2]));
    }
  }

  /** Lowers the vertical line to the west border where this lies further west. */
  void addToWestBorder(BorderLine line) {
    for (int i = 0; i < shape.boxes.size(); i++) {
      final double[] b = (double[]) shape.boxes.get(i);
      line.mergeWithMin(new BorderLine(b[1], b[3], b[0]));
    }
  }

  /** Adds the segments of a vertical line to the shape. */
  void addVerticalLine(BorderLine line) {
    for (int i = 0; i < line.segmentCount(); i++) {
      shape.addBox(line.getSegmentValue(i), line.getSegmentMin(i), line.getSegmentValue(i),
          line.getSegmentMax(i));
    }
  }

  /** Adds the segments of a horizontal line to the shape. */
  void addHorizontalLine(BorderLine line) {
    for (int i = 0; i < line.segmentCount(); i++) {
      shape.addBox(line.getSegmentMin(i), line.getSegmentValue(i), line.getSegmentMax(i),
          line.getSegmentValue(i));
    }
  }

  /**
   * Returns the shift that makes the shape touch the line: the line's range runs along box
   * coordinate axis (0 = x, 1 = y), side is the box coordinate (0 minX, 1 minY, 2 maxX, 3 maxY)
   * that faces the line. With min the shape lies before the line (smallest shift), otherwise after
   * it (largest shift). Without any overlap the shape stays.
   */
  private double distance(BorderLine line, int axis, int side, boolean min) {
    double d = min ? Double.MAX_VALUE : -Double.MAX_VALUE;
    boolean found = false;
    for (int i = 0; i < shape.boxes.size(); i++) {
      final double[] b = (double[]) shape.boxes.get(i);
      for (int j = 0; j < line.segmentCount(); j++) {
        if (line.getSegmentMin(j) <= b[axis + 2] && b[axis] <= line.getSegmentMax(j)) {
          final double v = line.getSegmentValue(j) - b[side];
          d = min ? Math.min(d, v) : Math.max(d, v);
          found = true;
        }
      }
    }
    return found ? d : 0;
  }
}

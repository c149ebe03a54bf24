package y.view;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.LayoutTool;
import y.layout.NodeLayout;

/**
 * Places an edge label at a ratio along one segment of the path (clipped at the nodes), on the
 * segment or at a distance to its right or left, turned by an angle (relative to the segment
 * when auto rotation is on).
 */
public class SmartEdgeLabelModel implements EdgeLabelModel {
  public static final byte POSITION_CENTER = 0;
  public static final byte POSITION_RIGHT = 1;
  public static final byte POSITION_LEFT = 2;

  double defaultAngle;
  double defaultDistance = 10;
  boolean autoRotationEnabled;
  boolean autoFlippingEnabled = true;

  public SmartEdgeLabelModel() {
  }

  public double getDefaultAngle() {
    return defaultAngle;
  }

  public void setDefaultAngle(double a) {
    defaultAngle = a;
  }

  public double getDefaultDistance() {
    return defaultDistance;
  }

  public void setDefaultDistance(double d) {
    defaultDistance = d;
  }

  public boolean isAutoRotationEnabled() {
    return autoRotationEnabled;
  }

  public void setAutoRotationEnabled(boolean b) {
    autoRotationEnabled = b;
  }

  public boolean isAutoFlippingEnabled() {
    return autoFlippingEnabled;
  }

  public void setAutoFlippingEnabled(boolean b) {
    autoFlippingEnabled = b;
  }

  /**
   * Centre of the first segment, on the edge.
   */
  public Object getDefaultParameter() {
    return new ModelParameter(0, 0.5, defaultDistance, false, POSITION_CENTER, defaultAngle);
  }

  public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout el, NodeLayout s, NodeLayout t, Object param) {
    ModelParameter p = (ModelParameter) param;
    YPoint[] pts = path(el, s, t);
    int n = pts.length - 1;
    int seg = Math.max(0, Math.min(n - 1, p.segment < 0 ? n + p.segment : p.segment));
    YPoint a = pts[seg], b = pts[seg + 1];
    double dx = b.x - a.x, dy = b.y - a.y, len = Math.sqrt(dx * dx + dy * dy);
    double angle = p.angle;
    if (autoRotationEnabled && len > 0) {
      angle += Math.atan2(-dy, dx);
    }
    OrientedRectangle r = new OrientedRectangle(new YPoint(0, 0), size);
    r.setAngle(angle);
    if (autoFlippingEnabled) {
      LayoutTool.autoFlipBox(r);
    }
    double nx = len > 0 ? -dy / len : 0, ny = len > 0 ? dx / len : 1;
    int side = p.position == POSITION_RIGHT ? 1 : p.position == POSITION_LEFT ? -1 : 0;
    double dist = p.distanceToCenter ? p.distance : p.distance + extent(r, nx, ny);
    r.setCenter(a.x + p.ratio * dx + side * dist * nx, a.y + p.ratio * dy + side * dist * ny);
    return r;
  }

  /**
   * Half the size of the box measured along the unit vector (nx,ny).
   */
  static double extent(OrientedRectangle r, double nx, double ny) {
    double ux = r.getUpX(), uy = r.getUpY();
    return (r.getWidth() * Math.abs(-uy * nx + ux * ny) + r.getHeight() * Math.abs(ux * nx + uy * ny)) / 2;
  }

  /**
   * The path clipped at the node boxes; the node centres if the ends lie inside each other.
   */
  static YPoint[] path(EdgeLayout el, NodeLayout s, NodeLayout t) {
    YPointPath path = LayoutTool.getEdgeClippedOnBB(el, s, t, 0);
    if (path.length() >= 2) {
      return path.toArray();
    }
    return new YPoint[]{
        new YPoint(s.getX() + s.getWidth() / 2, s.getY() + s.getHeight() / 2),
        new YPoint(t.getX() + t.getWidth() / 2, t.getY() + t.getHeight() / 2)};
  }

  /**
   * The parameter that puts the centre of a label exactly where the box's centre is (nearest segment).
   */
  public Object createModelParameter(OrientedRectangle box, EdgeLayout el, NodeLayout s, NodeLayout t) {
    YPoint c = box.getCenter();
    YPoint[] pts = path(el, s, t);
    int best = 0;
    double bestDist = Double.POSITIVE_INFINITY, bestRatio = 0, bestCross = 0, bestDir = 0;
    for (int i = 0; i + 1 < pts.length; i++) {
      double dx = pts[i + 1].x - pts[i].x, dy = pts[i + 1].y - pts[i].y, l2 = dx * dx + dy * dy;
      double u = l2 == 0 ? 0 : ((c.x - pts[i].x) * dx + (c.y - pts[i].y) * dy) / l2;
      double ratio = Math.max(0, Math.min(1, u));
      double qx = pts[i].x + ratio * dx - c.x, qy = pts[i].y + ratio * dy - c.y;
      double d = qx * qx + qy * qy;
      if (d < bestDist) {
        bestDist = d;
        best = i;
        // the unclamped ratio and the perpendicular offset reproduce the centre also beyond the segment ends
        bestRatio = u;
        double len = Math.sqrt(l2), px = pts[i].x + u * dx - c.x, py = pts[i].y + u * dy - c.y;
        bestCross = len == 0 ? -py : -(px * -dy + py * dx) / len;
        bestDir = Math.atan2(-dy, dx);
      }
    }
    byte pos = Math.abs(bestCross) < 1e-9 ? POSITION_CENTER : bestCross > 0 ? POSITION_RIGHT : POSITION_LEFT;
    double angle = Math.atan2(-box.getUpX(), -box.getUpY());
    if (autoRotationEnabled) {
      angle -= bestDir;
    }
    return new ModelParameter(best, bestRatio, Math.abs(bestCross), true, pos, angle);
  }

  /**
   * Candidates at the middle of every segment, on the edge and on both sides at the default distance.
   */
  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout el, NodeLayout s, NodeLayout t) {
    OrientedRectangle box = label.getOrientedBox();
    YDimension size = new YDimension(box.getWidth(), box.getHeight());
    YList result = new YList();
    int n = path(el, s, t).length - 1;
    for (int i = 0; i < n; i++) {
      for (byte pos = 0; pos < 3; pos++) {
        Object p = new ModelParameter(i, 0.5, defaultDistance, false, pos, defaultAngle);
        result.add(new EdgeLabelCandidate(getLabelPlacement(size, el, s, t, p), p, label));
      }
    }
    return result;
  }

  /**
   * Segment (negative counts from the end), ratio along it, distance (to the box side, or to its
   * centre), position (0 on the edge, 1 right, 2 left) and angle.
   */
  public static class ModelParameter {
    final int segment;
    final double ratio, distance, angle;
    final boolean distanceToCenter;
    final byte position;

    public ModelParameter(int segment, double ratio, double distance, boolean distanceToCenter, byte position, double angle) {
      this.segment = segment;
      this.ratio = ratio;
      this.distance = distance;
      this.distanceToCenter = distanceToCenter;
      this.position = position;
      this.angle = angle;
    }

    public int getSegment() {
      return segment;
    }

    public double getRatio() {
      return ratio;
    }

    public double getDistance() {
      return distance;
    }

    public boolean isDistanceToCenter() {
      return distanceToCenter;
    }

    public byte getPosition() {
      return position;
    }

    public double getAngle() {
      return angle;
    }
  }
}

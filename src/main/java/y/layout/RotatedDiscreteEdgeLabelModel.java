/* Plain stand-in for a full discrete edge label model: nine positions (near the source, at the
 * middle, near the target; each left of, on or right of the edge) on the path clipped at the
 * node boxes, the box turned along the segment when auto rotation is on. */
package y.layout;

import y.base.YList;
import y.geom.OrientedRectangle;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointPath;
import y.geom.YVector;

/**
 * An edge label model with up to nine discrete positions. HEAD positions lie left of the edge
 * direction, TAIL positions right of it, CENTER positions on the edge.
 */
public class RotatedDiscreteEdgeLabelModel implements EdgeLabelModel {
  /**
   * Each position is its own bit, so a candidate mask is an OR of these values and
   * getLabelCandidates can step through all nine by doubling from SHEAD to TCENTER.
   */
  public static final int SHEAD = 1;
  public static final int HEAD = 2;
  public static final int THEAD = 4;
  public static final int STAIL = 8;
  public static final int TAIL = 16;
  public static final int TTAIL = 32;
  public static final int SCENTER = 64;
  public static final int CENTER = 128;
  public static final int TCENTER = 256;

  private static final YVector X_AXIS = new YVector(1, 0);

  /**
   * Positions offered by getLabelCandidates; getLabelPlacement never tests it and places any
   * position it is given.
   */
  private final int candidateMask;
  /**
   * Subtracted from the box angle in both branches, so it turns the label against the x axis or,
   * with auto rotation, against the segment.
   */
  private double angle;
  /**
   * Gap kept between the reference point and the box for shifted positions; it is added to the
   * box's half extent in each shifted direction.
   */
  private double distance = 2;
  private boolean autoRotationEnabled = true;
  private boolean autoFlippingEnabled;
  private boolean positionRelativeToSegment;

  public RotatedDiscreteEdgeLabelModel(int candidateMask) {
    this.candidateMask = candidateMask;
  }

  public int getCandidateMask() {
    return candidateMask;
  }

  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    this.angle = angle;
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  public boolean isAutoRotationEnabled() {
    return autoRotationEnabled;
  }

  public void setAutoRotationEnabled(boolean enabled) {
    autoRotationEnabled = enabled;
  }

  public boolean isAutoFlippingEnabled() {
    return autoFlippingEnabled;
  }

  public void setAutoFlippingEnabled(boolean enabled) {
    autoFlippingEnabled = enabled;
  }

  /**
   * Whether the middle positions use the middle segment's centre instead of the path's half length.
   */
  public boolean isPositionRelativeToSegment() {
    return positionRelativeToSegment;
  }

  public void setPositionRelativeToSegment(boolean relative) {
    positionRelativeToSegment = relative;
  }

  public Object getDefaultParameter() {
    return new ModelParameter(CENTER);
  }

  public OrientedRectangle getLabelPlacement(YDimension size, EdgeLayout edge, NodeLayout source, NodeLayout target, Object param) {
    // A null parameter means CENTER; a parameter of another class fails the cast.
    int pos = ((ModelParameter) (param != null ? param : getDefaultParameter())).getPosition();
    OrientedRectangle box = new OrientedRectangle(0, 0, size.getWidth(), size.getHeight());
    box.setAngle(-angle);
    YPoint[] p = LayoutTool.getEdgeClippedOnBB(edge, source, target, 0).toArray();
    // With fewer than two clipped points there is no segment to align to, so the box is simply
    // centred on the source node.
    if (p.length < 2) {
      box.setCenter(source.getX() + source.getWidth() * 0.5, source.getY() + source.getHeight() * 0.5);
      return box;
    }
    // along is -1 for the S positions, 1 for the T positions and 0 otherwise; side is -1 for the
    // HEAD group, 1 for the TAIL group and 0 for CENTER. With bits of several groups set, the
    // first matching test wins.
    int along = (pos & (SHEAD | STAIL | SCENTER)) != 0 ? -1 : (pos & (THEAD | TTAIL | TCENTER)) != 0 ? 1 : 0;
    int side = (pos & (SHEAD | HEAD | THEAD)) != 0 ? -1 : (pos & (STAIL | TAIL | TTAIL)) != 0 ? 1 : 0;
    int k;
    YPoint ref;
    if (along < 0) {
      k = 0;
      ref = p[0];
    } else if (along > 0) {
      k = p.length - 2;
      ref = p[p.length - 1];
    } else if (positionRelativeToSegment) {
      // Middle segment by index: with 4 points k is 1, the second of three segments; with 3 points
      // k is 0.
      k = (p.length - 2) / 2;
      ref = YPoint.midPoint(p[k], p[k + 1]);
    } else {
      double half = 0;
      for (int i = 0; i < p.length - 1; i++) {
        half += YPoint.distance(p[i], p[i + 1]) * 0.5;
      }
      k = 0;
      // Example: segments of 10 and 30 give half = 20; the first segment is shorter, so half drops
      // to 10 and k becomes 1, and t = 10/30 puts ref one third into the second segment.
      while (k < p.length - 2 && YPoint.distance(p[k], p[k + 1]) < half) {
        half -= YPoint.distance(p[k], p[k + 1]);
        k++;
      }
      double l = YPoint.distance(p[k], p[k + 1]);
      // A zero-length segment gives t = 0 instead of a division by zero; the cap at 1 keeps ref on
      // the segment.
      double t = l > 0 ? Math.min(1, half / l) : 0;
      ref = new YPoint(p[k].x + t * (p[k + 1].x - p[k].x), p[k].y + t * (p[k + 1].y - p[k].y));
    }
    YVector u = new YVector(p[k + 1], p[k]);
    // A zero-length segment falls back to the x axis, so norm() has a direction to scale.
    if (u.length() == 0) {
      u = new YVector(1, 0);
    }
    u.norm();
    YVector n = YVector.orthoNormal(u);
    if (autoRotationEnabled) {
      box.setAngle(YVector.angle(u, X_AXIS) - angle);
    }
    // half extents of the box along the segment and across it
    double rx = -box.getUpY(), ry = box.getUpX();
    // eu and en are the half extents of the turned box measured along u and across it, built from
    // the box's width axis (rx, ry) and its up vector. Example: a 40 x 20 box with up vector (0,
    // -1) and u = (1, 0) gives eu = 20 and en = 10.
    double eu = 0.5 * (Math.abs(size.getWidth() * (rx * u.getX() + ry * u.getY())) + Math.abs(size.getHeight() * (box.getUpX() * u.getX() + box.getUpY() * u.getY())));
    double en = 0.5 * (Math.abs(size.getWidth() * (rx * n.getX() + ry * n.getY())) + Math.abs(size.getHeight() * (box.getUpX() * n.getX() + box.getUpY() * n.getY())));
    // Source positions shift by distance + eu with u and target positions against it; side
    // positions shift along n by distance + en.
    double a = along == 0 ? 0 : -along * (distance + eu);
    double s = side == 0 ? 0 : side * (distance + en);
    box.setCenter(ref.x + a * u.getX() + s * n.getX(), ref.y + a * u.getY() + s * n.getY());
    if (autoFlippingEnabled) {
      LayoutTool.autoFlipBox(box);
    }
    return box;
  }

  public YList getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    YList l = new YList();
    for (int pos = SHEAD; pos <= TCENTER; pos <<= 1) {
      if ((candidateMask & pos) != 0) {
        ModelParameter mp = new ModelParameter(pos);
        OrientedRectangle box = getLabelPlacement(label.getOrientedBox().getSize(), edge, source, target, mp);
        // The last argument is true only for the three CENTER positions.
        l.add(new EdgeLabelCandidate(box, mp, label, (pos & (SCENTER | CENTER | TCENTER)) != 0));
      }
    }
    return l;
  }

  public Object createModelParameter(OrientedRectangle bounds, EdgeLayout edge, NodeLayout source, NodeLayout target) {
    // The temporary label layout only carries the given box, whose size getLabelCandidates reads.
    EdgeLabelLayoutImpl ell = new EdgeLabelLayoutImpl();
    ell.setOrientedBox(bounds);
    LabelCandidate best = LabelCandidateChooser.nearest(getLabelCandidates(ell, edge, source, target), bounds.getCenter());
    // The position of the candidate nearest the box centre wins; when the chooser returns no
    // candidate, the default CENTER parameter is used.
    return best != null ? best.getModelParameter() : getDefaultParameter();
  }

  /**
   * One of the nine position constants.
   */
  public static class ModelParameter {
    private final int position;

    public ModelParameter(int position) {
      this.position = position;
    }

    public int getPosition() {
      return position;
    }
  }
}

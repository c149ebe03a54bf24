package y.layout.radial;

import y.base.YList;
import y.geom.YPoint;

/**
 * Replaces bends by polygonal approximations of arc segments.
 */
class CircularArcBuilder extends ArcRouteBuilder {
  /**
   * In arc mode the shape weight comes from the geometry; otherwise the fixed ratio is used, which
   * the one-argument constructor selects.
   */
  private boolean arcMode = true;
  private double ratio = .5;

  boolean getArcMode() {
    return arcMode;
  }

  void setArcMode(boolean arcMode) {
    this.arcMode = arcMode;
  }

  double getRatio() {
    return ratio;
  }

  void setRatio(double value) {
    ratio = value;
  }

  CircularArcBuilder() {
  }

  CircularArcBuilder(double ratio) {
    this.arcMode = false;
    this.ratio = ratio;
  }

  /**
   * Simulate an arc in order to make the bend from the node to the intersection
   * more round and less sharp. This method carries out most of the change by
   * writing the new "curve dots" back to the list chainSegs.
   *
   * @param chainSegs arcs computed by this method are added to this list.
   * @param start     starting angle and radius
   * @param end       end angle and radius
   * @param alphaSame if the startpoint and the end point come from the same
   *                  side ...
   * @param outside   true, if the bend line is on the outside of the line
   *                  between s and e
   */
  protected void addArcPoints(YList chainSegs, RadialLayouter.PolarCoordinate start, RadialLayouter.PolarCoordinate end, boolean alphaSame, boolean outside) {
    boolean tracing = RadialLayouter.tracingEnabled;
    boolean alphaNearZero = start.isWithinHalfTurnOf(end);
    double deltaR = end.radius - start.radius;
    double deltaA = RadialLayouter.PolarCoordinate.angularDistance(start.angle, end.angle, alphaNearZero);
    // Without angular change no points are added, and the caller's straight segment remains.
    if(Math.abs(deltaA) < 0.0001) return;

    // The point count is the path length (radial part plus arc at the mean radius) divided by
    // maxBendLength, and at least 1. For example, r=100, deltaR=50, deltaA=0.5 gives
    // (50+125*0.5)/25=4.5, so 4.
    int arcParts = Math.max(1, (int) Math.floor((Math.abs(deltaR) + (start.radius + deltaR / 2) * Math.abs(deltaA)) / getMaxBendLength()));

    double d = 0;
    int i1 = 0, i2 = 0;
    double u0 = 0;

    double ratio = 0.5;
    // One-sided case: a single curve spans the whole step in parameter steps of 1/(arcParts+1),
    // built either from the start or back from the end.
    if (alphaSame != outside) {
      d = 1d / (arcParts + 1);
      i1 = alphaSame ? 0 : arcParts;
      i2 = alphaSame ? arcParts : 0;
      u0 = alphaSame ? 1 : 0;
      if (arcMode) {
        // The weight falls to 0 once |deltaA| reaches pi/4; for example deltaA=pi/8 gives 0.25.
        ratio = 0.5 - Math.min(2 * Math.abs(deltaA) / Math.PI, 0.5);
      } else {
        ratio = 1 - this.ratio;
      }
    }
    if (alphaSame == outside || tracing) {
      // Two-sided case: each half covers half of deltaR and deltaA, one from the start and one
      // mirrored from the end. For example, arcParts=4 gives i1=2, i2=2, d=0.4.
      d = 2d / (arcParts + 1);
      i1 = arcParts / 2;
      i2 = arcParts - i1;
      deltaR /= 2;
      deltaA /= 2;
      if (arcMode) {
        if (deltaR == 0) {
          // same radius => simulate circular arc
          ratio = 1 - Math.min(1.5 * Math.abs(deltaA) / Math.PI, 1.0);
        } else if (deltaA == 0) {
          // same alpha => straight line
          ratio = 1;
        } else {
          // rC is the mean radius of the half step.
          double rC = start.radius + deltaR / 2d;
          ratio = Math.min(1, Math.abs(deltaR / (rC * deltaA) * ARC_SHAPE_FACTOR * Math.PI / deltaA));
        }
        if (tracing) {
          ratio = 1 - this.ratio;
        }
      } else {
        ratio = 1 - this.ratio;
      }
    }

    for (int i = 0; i < i1; i++) {
      u0 += d;
      YPoint p = arcPoint(u0, alphaSame, ratio);
      chainSegs.add(RadialLayouter.PolarCoordinate.toPoint(start.radius + p.getX() * deltaR, start.angle + p.getY() * deltaA));
      if (tracing) break;
    }
    if (!tracing || i1 == 0) {
      // This reflects the parameter so the second loop walks from the end toward the middle. For
      // example, 0.8 becomes 1.2, then the loop yields 0.8 and 0.4.
      u0 = 2 - u0;
    }
    for (int i = 0; i < i2; i++) {
      u0 -= d;
      YPoint p = arcPoint(u0, outside, ratio);
      chainSegs.add(RadialLayouter.PolarCoordinate.toPoint(end.radius - p.getX() * deltaR, end.angle - p.getY() * deltaA));
      if (tracing) return;
    }
  }


  /**
   * Factor used to derive the arc shape from the slope of the bend.
   */
  private static final double ARC_SHAPE_FACTOR = 1 / 8d;

  /**
   * Determines a point of the curve to simulate an arc.
   *
   * @param currentStep parameter of the curve
   * @param typeA       describes, if the arc has to be from the same side as described in addArcPoints().
   * @param arcShape    weight of the straight line part versus the quarter circle part
   * @return arc simulated point
   */
  private YPoint arcPoint(double currentStep, boolean typeA, double arcShape) {
    // This blends a quarter circle (cos, sin) with a straight line (1-t, t) by arcShape. The
    // points are (0,0) at t=0 and (1,1) at t=1 for any shape; typeA swaps the axes.
    double alpha = currentStep * Math.PI / 2;
    double d = (1 - arcShape) * Math.cos(alpha) + arcShape * (1 - currentStep);
    double r = arcShape * currentStep + (1 - arcShape) * Math.sin(alpha);

    return typeA ? new YPoint(1 - d, r) : new YPoint(r, 1 - d);
  }
}
